/*
 * Keeps the SDK's per-install identity, attribution and promo state in private SharedPreferences,
 * with an in-memory copy of the app user id in SdkConstants.APP_USER_ID. bind must run first, and
 * ensureAppUserId does this, so that prefs() can reach the store. Before that, the id and
 * attribution setters skip the write without error, the getters return null or false, and
 * savePromoExpiration throws. ensureAppUserId returns a stored 36-character id. Otherwise it
 * stores a random UUID at once, and an async listener may later overwrite it with the App Set ID.
 */
package com.calnoro.smartlinks

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.calnoro.smartlinks.network.SdkConstants
import com.google.android.gms.appset.AppSet
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.UUID

object SmartLinksIdentity {
    private var appContext: Context? = null

    internal fun bind(context: Context) {
        // Storing the application context avoids holding a shorter-lived Context, such as an
        // Activity, for as long as this object lives.
        appContext = context.applicationContext
    }

    private fun prefs(): SharedPreferences =
        appContext?.getSharedPreferences(SdkConstants.PREFS_NAME, Context.MODE_PRIVATE)
            ?: throw IllegalStateException("SmartLinks is not initialized")

    internal fun fetchAppSetIdAsync(context: Context) {
        try {
            // The listener runs only on success and no failure listener is attached, so only
            // exceptions thrown while getting the client or task reach the catch.
            AppSet.getClient(context).appSetIdInfo.addOnSuccessListener { info ->
                val id = info.id
                // The same length check applies here, so an App Set ID that is not 36 characters
                // leaves the generated UUID in place.
                if (isValidAppUserId(id)) {
                    persistAppUserId(id)
                    Log.d("SmartLinksIdentity", "App Set ID resolved: $id")
                }
            }
        } catch (e: Exception) {
            Log.d("SmartLinksIdentity", "App Set ID unavailable: ${e.message}")
        }
    }

    /**
     * If no valid `app_user_id` exists, generates a UUID immediately,
     * then best-effort replaces it with Google App Set ID when available (async).
     * Stores in prefs and [SdkConstants.APP_USER_ID].
     */
    fun ensureAppUserId(context: Context): String {
        bind(context.applicationContext)
        // The in-memory value is checked before prefs, and a blank or wrong-length id falls
        // through and is replaced.
        getAppUserId()?.let { existing ->
            if (existing.isNotBlank() && isValidAppUserId(existing)) {
                SdkConstants.APP_USER_ID = existing
                return existing
            }
        }

        // UUID.toString gives 36 characters in 8-4-4-4-12 groups, so it passes isValidAppUserId.
        val generatedId = UUID.randomUUID().toString()
        persistAppUserId(generatedId)
        // The returned id can be replaced later, so a later getAppUserId may return the App Set ID
        // instead.
        fetchAppSetIdAsync(context.applicationContext)
        return generatedId
    }

    // ── App User ID ──

    fun getAppUserId(): String? =
        SdkConstants.APP_USER_ID
            ?: appContext?.getSharedPreferences(SdkConstants.PREFS_NAME, Context.MODE_PRIVATE)?.getString(SdkConstants.KEY_APP_USER_ID, null)

    fun requireAppUserId(): String =
        getAppUserId()?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException(
                "app_user_id is not set. Call SmartLinks.initialize() first."
            )

    fun setAppUserId(appUserId: String) {
        require(isValidAppUserId(appUserId)) {
            "app_user_id must be a non-empty UUID-style string (36 characters)"
        }
        persistAppUserId(appUserId)
    }

    private fun persistAppUserId(appUserId: String) {
        // Memory is set before the prefs write, so the id stays readable in this process even when
        // no context is bound.
        SdkConstants.APP_USER_ID = appUserId
        try {
            prefs().edit().putString(SdkConstants.KEY_APP_USER_ID, appUserId).apply()
        } catch (_: IllegalStateException) {
            // Context not bound
        }
    }

    /**
     * Only the length is checked, so any non-blank 36-character string is accepted.
     */
    private fun isValidAppUserId(value: String): Boolean =
        value.isNotBlank() && value.length == 36

    // ── Attribution ID ──

    fun getAttributionId(): String? =
        try {
            prefs().getString(SdkConstants.KEY_ATTRIBUTION_ID, null)
        } catch (_: IllegalStateException) {
            null
        }

    fun setAttributionId(attributionId: String) {
        try {
            prefs().edit().putString(SdkConstants.KEY_ATTRIBUTION_ID, attributionId).apply()
        } catch (_: IllegalStateException) {
            // Context not bound
        }
    }

    // ── Tracking Data ──

    fun getTrackingData(): Map<String, String> {
        val map = mutableMapOf<String, String>()
        getAppUserId()?.let { map["app_user_id"] = it }
        getAttributionId()?.let { map["attribution_id"] = it }
        return map
    }

    // ── Promo State ──

    fun savePromoExpiration(isoDate: String) {
        prefs().edit().putString(SdkConstants.KEY_PROMO_EXPIRATION, isoDate).apply()
    }

    fun isPromoActive(): Boolean {
        val dateStr = try {
            prefs().getString(SdkConstants.KEY_PROMO_EXPIRATION, null)
        } catch (_: IllegalStateException) {
            null
        } ?: return false
        // Instant.parse needs an ISO-8601 instant with a zone such as a trailing Z, so a date-only
        // string gives false. The exact expiry moment also counts as inactive.
        return try {
            Instant.now().isBefore(Instant.parse(dateStr))
        } catch (_: DateTimeParseException) {
            false
        }
    }

    // ── Attribution ID from parameters ──

    /**
     * Persists `_attribution_id` from the given parameters when present and not blank.
     */
    internal fun persistAttributionFromParams(parameters: Map<String, String>) {
        // A missing or blank value leaves any earlier attribution id unchanged.
        val attrId = parameters[SdkConstants.ATTRIBUTION_PARAM]
        if (!attrId.isNullOrBlank()) {
            setAttributionId(attrId)
        }
    }
}
