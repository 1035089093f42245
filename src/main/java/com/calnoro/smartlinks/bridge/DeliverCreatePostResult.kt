/*
 * Passes the create-post JSON, or null, to the callback unchanged.
 */
package com.calnoro.smartlinks.bridge

internal fun deliverCreatePostResult(callback: (String?) -> Unit, json: String?) {
    callback(json)
}
