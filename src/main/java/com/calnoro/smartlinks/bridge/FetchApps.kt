/*
 * Fetches the app list and delivers it as JSON on the main dispatcher.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchApps(callback: (json: String) -> Unit) {
    // Wrapping the result under a "data" key means the callback gets a JSON object and never null.
    val result = SmartLinksBridgeApi.gson.toJson(mapOf("data" to SmartLinksBridgeApi.api.fetchApps()))
    withContext(Dispatchers.Main) { deliverApps(callback, result) }
}
