/*
 * Records a notification ad click via the bridge API and reports it to a callback as JSON.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun trackNotificationAdClickAndNotify(adId: Int, callback: (String) -> Unit) {
    val ok = SmartLinksBridgeApi.api.trackNotificationAdClick(adId)
    // Switches to the main dispatcher only after the tracking call returns.
    withContext(Dispatchers.Main) {
        callback(SmartLinksBridgeApi.gson.toJson(mapOf("success" to ok)))
    }
}
