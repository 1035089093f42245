/*
 * Sends the product ID and purchase token to the bridge API for verification, turns a non-null
 * result into JSON with Gson, and calls the callback on the main thread, or passes null when
 * nothing comes back.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun verifyGooglePurchaseAndNotify(
    productId: String,
    token: String,
    callback: (String?) -> Unit
) {
    val result = SmartLinksBridgeApi.api.verifyGooglePurchase(productId, token)
    val json = result?.let { SmartLinksBridgeApi.gson.toJson(it) }

    withContext(Dispatchers.Main) { callback(json) }
}
