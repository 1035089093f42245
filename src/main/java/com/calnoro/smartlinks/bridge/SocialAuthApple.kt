/*
 * Sends an Apple access token and project to the shared API and returns the JSON reply.
 */
package com.calnoro.smartlinks.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun socialAuthApple(accessToken: String, project: String, callback: (String?) -> Unit) {
    val result = SmartLinksBridgeApi.api.socialAuthApple(accessToken, project)
    // A null result passes through to the callback as null.
    val json = result?.let { SmartLinksBridgeApi.gson.toJson(it) }
    withContext(Dispatchers.Main) { callback(json) }
}
