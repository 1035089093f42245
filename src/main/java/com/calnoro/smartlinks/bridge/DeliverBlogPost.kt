/*
 * Passes the blog post JSON to the callback without changing it.
 */
package com.calnoro.smartlinks.bridge

internal fun deliverBlogPost(callback: (String) -> Unit, json: String) {
    callback(json)
}
