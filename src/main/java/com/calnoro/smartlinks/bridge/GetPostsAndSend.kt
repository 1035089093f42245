/*
 * Fetches a community's posts on IO, wraps them as JSON under a data key, and calls back on Main.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun getPostsAndSend(communityId: Int, authToken: String, callback: (String?) -> Unit) =
    withContext(Dispatchers.IO) {
        val posts = SmartLinksBridgeApi.api.getPosts(communityId, authToken)

        // Wrap the posts under a "data" key
        val json = SmartLinksBridgeApi.gson.toJson(mapOf("data" to posts))

        // On success the callback receives a string from Gson, not null.
        withContext(Dispatchers.Main) { callback(json) }
    }
