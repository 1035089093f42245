/*
 * Redeems a promo code through the shared API and hands the Gson-serialized result to a callback.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun redeemPromoCode(code: String, callback: (String?) -> Unit) {
    val result = SmartLinksBridgeApi.api.redeemPromoCode(code)
    // A null result reaches the callback as null, not as JSON.
    val json = result?.let { SmartLinksBridgeApi.gson.toJson(it) }
    withContext(Dispatchers.Main) { callback(json) }
}
