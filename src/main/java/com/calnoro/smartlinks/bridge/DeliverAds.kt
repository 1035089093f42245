/*
 * Passes the ads JSON to the callback without changing it.
 */
package com.calnoro.smartlinks.bridge

internal fun deliverAds(callback: (String) -> Unit, json: String) {
    callback(json)
}
