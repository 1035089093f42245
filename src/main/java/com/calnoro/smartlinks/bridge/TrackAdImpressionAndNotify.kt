/*
 * Records an ad impression through the shared bridge API, then reports the outcome to a callback.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun trackAdImpressionAndNotify(adId: Int, callback: (String) -> Unit) {
    val ok = SmartLinksBridgeApi.api.trackAdImpression(adId)
    // Wraps the tracking result under a single "success" key.
    val json = SmartLinksBridgeApi.gson.toJson(mapOf("success" to ok))
    withContext(Dispatchers.Main) { callback(json) }
}
