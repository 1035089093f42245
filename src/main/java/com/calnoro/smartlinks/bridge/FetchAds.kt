/*
 * Fetches ads of one type and delivers them as JSON on the main dispatcher.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchAds(type: String, callback: (json: String) -> Unit) {
    // Wrapping the result under an "ads" key means the callback gets a JSON object and never null.
    val result = SmartLinksBridgeApi.gson.toJson(mapOf("ads" to SmartLinksBridgeApi.api.fetchAds(type)))
    withContext(Dispatchers.Main) { deliverAds(callback, result) }
}
