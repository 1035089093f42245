/*
 * Fetches the community on IO and delivers its JSON to the callback on Main.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getCommunityAndSend(callback: (String?) -> Unit) =
    withContext(Dispatchers.IO) {
        val resp = SmartLinksBridgeApi.api.getCommunity()
        // A null response reaches the callback as null.
        val json = resp?.let { SmartLinksBridgeApi.gson.toJson(it) }
        withContext(Dispatchers.Main) { callback(json) }
    }
