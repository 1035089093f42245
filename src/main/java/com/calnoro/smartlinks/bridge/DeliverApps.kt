/*
 * Passes the apps JSON to the callback without changing it.
 */
package com.calnoro.smartlinks.bridge

internal fun deliverApps(callback: (String) -> Unit, json: String) {
    callback(json)
}
