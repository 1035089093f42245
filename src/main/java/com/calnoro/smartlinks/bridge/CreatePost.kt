/*
 * Creates a community post through the bridge API and hands the response, as JSON, to the callback
 * on the main dispatcher.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun createPost(
    communityId: String,
    title: String,
    content: String,
    authToken: String,
    callback: (String?) -> Unit,
) {
    // A null response skips Gson, so the callback receives null.
    val result = SmartLinksBridgeApi.api.createPost(communityId, title, content, authToken)
        ?.let { SmartLinksBridgeApi.gson.toJson(it) }
    withContext(Dispatchers.Main) { deliverCreatePostResult(callback, result) }
}
