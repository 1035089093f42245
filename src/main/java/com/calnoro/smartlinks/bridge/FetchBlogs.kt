/*
 * Fetches one page of blogs for the search and passes their JSON, or null if none came back, to
 * the callback on Main.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchBlogs(page: Int, search: String, callback: (String?) -> Unit) {
    val json = SmartLinksBridgeApi.api.getBlogs(page, search)?.let { SmartLinksBridgeApi.gson.toJson(it) }
    withContext(Dispatchers.Main) { callback(json) }
}
