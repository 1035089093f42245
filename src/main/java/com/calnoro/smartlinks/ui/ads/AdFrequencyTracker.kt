/*
 * Decides whether an ad may be shown from the optional rules in its "frequency" map, and records
 * each showing. The session counter and each ad's last-shown time persist in SharedPreferences,
 * while per-session view counts live only in memory. Call onSessionStart before isEligible,
 * because until then sessionCount is 0 and any positive min_session_count rejects the ad. Call
 * recordImpression after each display.
 */
package com.calnoro.smartlinks.ui.ads

import android.content.Context
import android.content.SharedPreferences
import java.util.concurrent.TimeUnit

class AdFrequencyTracker {
    private var sessionCount = 0
    private val sessionViews = mutableMapOf<Int, Int>()
    private val lastShown = mutableMapOf<Int, Long>()

    fun onSessionStart(context: Context) {
        val prefs = prefs(context)
        // A stored count of 2 becomes 3 and is written back.
        sessionCount = prefs.getInt(KEY_SESSION_COUNT, 0) + 1
        prefs.edit().putInt(KEY_SESSION_COUNT, sessionCount).apply()
        // Only view counts reset here, and lastShown is kept, so an interval can span sessions.
        sessionViews.clear()
    }

    fun isEligible(context: Context, ad: Map<String, Any?>): Boolean {
        // An ad with no numeric id is never eligible. An ad with no frequency map is always
        // eligible.
        val id = (ad["id"] as? Number)?.toInt() ?: return false
        @Suppress("UNCHECKED_CAST")
        val frequency = ad["frequency"] as? Map<String, Any?> ?: return true

        val minSession = (frequency["min_session_count"] as? Number)?.toInt() ?: 0
        // For every rule, zero or a missing value means no limit.
        if (minSession > 0 && sessionCount < minSession) return false

        val maxPerSession = (frequency["max_views_per_session"] as? Number)?.toInt() ?: 0
        if (maxPerSession > 0) {
            val views = sessionViews[id] ?: 0
            if (views >= maxPerSession) return false
        }

        val intervalMinutes = (frequency["interval_minutes"] as? Number)?.toInt() ?: 0
        if (intervalMinutes > 0) {
            // Memory is checked first, then the persisted value. A never-shown ad yields 0, so the
            // elapsed time is huge and the check passes. For example, with interval 30 and a last
            // showing 10 minutes ago, 600000 < 1800000, so the ad is rejected.
            val last = lastShown[id] ?: prefs(context).getLong("ad_last_$id", 0)
            val elapsed = System.currentTimeMillis() - last
            if (elapsed < TimeUnit.MINUTES.toMillis(intervalMinutes.toLong())) {
                return false
            }
        }
        return true
    }

    fun recordImpression(context: Context, adId: Int) {
        sessionViews[adId] = (sessionViews[adId] ?: 0) + 1
        val now = System.currentTimeMillis()
        lastShown[adId] = now
        prefs(context).edit().putLong("ad_last_$adId", now).apply()
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS = "SmartLinks_ads"
        private const val KEY_SESSION_COUNT = "session_count"
    }
}
