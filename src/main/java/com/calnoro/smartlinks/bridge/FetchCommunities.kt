package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetch the communities list and deliver `{"data": [...]}` JSON to the callback on the main thread.
 */
suspend fun fetchCommunities(callback: (String) -> Unit) {
    val communities = SmartLinksBridgeApi.api.getCommunities()
    // Wrapping under "data" means the callback receives a JSON object, never a bare array.
    val json = SmartLinksBridgeApi.gson.toJson(mapOf("data" to communities))
    withContext(Dispatchers.Main) { callback(json) }
}
