/*
 * Records a notification ad impression via the bridge API and reports it to a callback as JSON.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun trackNotificationAdImpressionAndNotify(adId: Int, callback: (String) -> Unit) {
    val ok = SmartLinksBridgeApi.api.trackNotificationAdImpression(adId)
    // The callback runs on the main dispatcher, so it may touch UI state.
    withContext(Dispatchers.Main) {
        callback(SmartLinksBridgeApi.gson.toJson(mapOf("success" to ok)))
    }
}
