/*
 * Signs in with a Google token through the generic social auth call, using provider "google".
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun socialAuthGoogle(accessToken: String, project: String, callback: (String?) -> Unit) {
    val result = SmartLinksBridgeApi.api.socialAuth("google", accessToken, project)
    val json = result?.let { SmartLinksBridgeApi.gson.toJson(it) }
    // The API call runs in the caller's context; only the callback switches to Main.
    withContext(Dispatchers.Main) { callback(json) }
}
