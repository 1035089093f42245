/*
 * Registers the device with the shared API and delivers the JSON reply to the callback on the main
 * thread.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun registerDevice(fcmToken: String, platform: String, deviceType: String, appVersion: String, language: String, callback: (String) -> Unit) {
    val result = SmartLinksBridgeApi.api.registerDevice(fcmToken, platform, deviceType, appVersion, language)
    // A null result becomes {"success":false}, so the callback always receives a string.
    val json = result?.let { SmartLinksBridgeApi.gson.toJson(it) } ?: SmartLinksBridgeApi.gson.toJson(mapOf("success" to false))
    withContext(Dispatchers.Main) { callback(json) }
}
