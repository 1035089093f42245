/*
 * Passes the notification-ad JSON, or null, to the callback unchanged.
 */
package com.calnoro.smartlinks.bridge

internal fun deliverActiveNotificationAd(callback: (String?) -> Unit, json: String?) {
    callback(json)
}
