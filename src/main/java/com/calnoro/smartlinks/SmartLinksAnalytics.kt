/*
 * Gives the app one entry point for smart-link features, forwarding events, deep links and link
 * generation to SmartLinksSdk, identity and promo state to SmartLinksIdentity, and promo and
 * purchase requests to one shared SmartLinksApiClient. Network-backed calls run on the IO
 * dispatcher and return their result to the callback on the main dispatcher. A redeemed promo's
 * expiration is stored in SmartLinksIdentity, which isPromoActive then reads.
 */
package com.calnoro.smartlinks

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.calnoro.smartlinks.managers.LinkTask
import com.calnoro.smartlinks.models.PendingLinkData
import com.calnoro.smartlinks.network.SmartLinksApiClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object SmartLinksAnalytics {

    private val api = SmartLinksApiClient()

    // MARK: - Event Tracking

    fun sendEvent(
        eventName: String,
        params: Map<String, Any?>? = null,
        context: Context
    ) {
        // The caller's map is copied, not changed; putIfAbsent keeps any app_user_id the caller
        // passed, and nothing is added when no user id exists.
        val enriched = (params ?: emptyMap()).toMutableMap()
        getAppUserId()?.let { enriched.putIfAbsent("app_user_id", it) }
        SmartLinksSdk.sendEvent(eventName, enriched, emptyMap(), context)
    }

    // MARK: - Deep Link Handling

    fun getLink(intent: Intent?, listener: (PendingLinkData?) -> Unit) {
        // Failure is reported as null, so a null argument does not tell the listener whether the
        // lookup failed or simply found no data.
        getLink(intent).addOnSuccessListener {
            listener(it)
        }.addOnFailureListener {
            listener(null)
        }
    }

    fun getLink(intent: Intent?): LinkTask {
        return SmartLinksSdk.getLink(intent)
    }

    fun generateDynamicLink(
        route: String,
        params: Map<String, Any?>? = null,
        shortLink: Boolean = true,
        callback: (String?) -> Unit
    ) {
        SmartLinksSdk.generateDynamicLink(route, params, shortLink, callback)
    }

    // MARK: - Identity

    fun getAppUserId(): String? = SmartLinksIdentity.getAppUserId()

    /**
     * Returns the tracking data held by [SmartLinksIdentity].
     */
    fun getTrackingData(): Map<String, String> = SmartLinksIdentity.getTrackingData()

    // MARK: - Promo Codes

    fun validatePromoCode(code: String, callback: (Map<String, Any?>?) -> Unit) {
        // Each call starts a new scope; the request runs on IO and the callback runs on Main.
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.validatePromoCode(code)
            withContext(Dispatchers.Main) { callback(result) }
        }
    }

    fun redeemPromoCode(code: String, callback: (Map<String, Any?>?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.redeemPromoCode(code)
            // Saved before the callback, so isPromoActive called inside the callback sees it; a
            // null result or missing key stores nothing.
            result?.get("expiration_date")?.let {
                SmartLinksIdentity.savePromoExpiration(it.toString())
            }
            withContext(Dispatchers.Main) { callback(result) }
        }
    }

    fun isPromoActive(): Boolean {
        return SmartLinksIdentity.isPromoActive()
    }

    // MARK: - Purchase Verification

    fun verifyGooglePurchase(
        productId: String,
        purchaseToken: String,
        callback: (Map<String, Any?>?) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.verifyGooglePurchase(productId, purchaseToken)
            withContext(Dispatchers.Main) { callback(result) }
        }
    }

    /**
     * Replies at once on the calling thread, with valid set to false and an error message, and
     * makes no network call.
     */
    fun verifyApplePurchase(
        receiptData: String,
        callback: (Map<String, Any?>?) -> Unit
    ) {
        // Apple IAP verification not supported on Android.
        callback(mapOf("valid" to false, "error" to "Apple IAP verification is not supported on Android"))
    }

    // MARK: - Flush Pending Events

    fun trySendCachedEvents() {
        SmartLinksSdk.trySendCachedEvents()
    }

    // MARK: - Helpers

    fun handleDeepLink(activity: Activity, intent: Intent?) {
        // Attribution is stored only when the link resolves to non-null data.
        getLink(intent) { data ->
            if (data != null) {
                SmartLinksIdentity.persistAttributionFromParams(data.parameters)
            }
        }
    }
}
