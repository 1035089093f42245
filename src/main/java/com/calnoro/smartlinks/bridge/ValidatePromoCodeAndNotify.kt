/*
 * Validates a promo code via the bridge API and passes its JSON form to a callback.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun validatePromoCodeAndNotify(code: String, callback: (String?) -> Unit) {
    val result = SmartLinksBridgeApi.api.validatePromoCode(code)
    // A null result skips serialization, so the callback receives null.
    val json = result?.let { SmartLinksBridgeApi.gson.toJson(it) }
    withContext(Dispatchers.Main) { callback(json) }
}
