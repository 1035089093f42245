package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch a single blog post and deliver its JSON (or null) to the callback on the main thread. */
suspend fun fetchBlogPost(slug: String, callback: (String?) -> Unit) {
    // A null response skips serialization, so the callback gets null rather than a JSON string.
    val json = SmartLinksBridgeApi.api.getBlogPost(slug)?.let { SmartLinksBridgeApi.gson.toJson(it) }
    withContext(Dispatchers.Main) { callback(json) }
}
