/*
 * Hands the feedback JSON to the callback unchanged, on the caller's thread.
 */
package com.calnoro.smartlinks.bridge

internal fun notifyFeedbackSubmitted(callback: (String) -> Unit, json: String) = callback(json)
