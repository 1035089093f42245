package com.calnoro.smartlinks.bridge

/**
 * Deliver one community's JSON to the callback.
 */
suspend fun deliverCommunity(callback: (String) -> Unit, json: String) {
    // Runs on the caller's current thread; unlike the fetchers, this never switches to Main.
    callback(json)
}
