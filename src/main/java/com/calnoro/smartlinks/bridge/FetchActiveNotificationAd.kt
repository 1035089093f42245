/*
 * Fetches the active notification ad, serializes it to JSON and delivers it on the main
 * dispatcher.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchActiveNotificationAd(
    appId: Int?,
    language: String,
    isDebug: Boolean,
    callback: (String?) -> Unit,
) {
    // The appId may be null and is passed on as given; a null ad skips Gson, so the callback gets
    // null.
    val result = SmartLinksBridgeApi.api.fetchActiveNotificationAd(appId, language, isDebug)
        ?.let { SmartLinksBridgeApi.gson.toJson(it) }
    withContext(Dispatchers.Main) { deliverActiveNotificationAd(callback, result) }
}
