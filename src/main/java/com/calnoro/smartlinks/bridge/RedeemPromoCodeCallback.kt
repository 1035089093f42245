/*
 * Forwards already-serialized JSON, possibly null, unchanged to the callback.
 */
package com.calnoro.smartlinks.bridge

fun redeemPromoCodeCallback(callback: (String?) -> Unit, json: String?) {
    callback(json)
}
