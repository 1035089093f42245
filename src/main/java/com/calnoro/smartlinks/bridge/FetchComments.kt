/*
 * Fetches a post's comments with the auth token and passes their JSON, or null if none came back,
 * to the callback on Main.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchComments(postId: String, authToken: String, callback: (String?) -> Unit) {
    val json = SmartLinksBridgeApi.api.getComments(postId, authToken)?.let { SmartLinksBridgeApi.gson.toJson(it) }
    withContext(Dispatchers.Main) { callback(json) }
}
