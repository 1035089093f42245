/*
 * The public SDK contract: initialization with an API key, event tracking with UTM parameters,
 * dynamic link generation reported through a callback, and link lookup from an Intent, returned as
 * a LinkTask.
 */
package com.calnoro.smartlinks.interfaces

import android.content.Context
import android.content.Intent
import com.calnoro.smartlinks.managers.LinkTask

interface SmartLinksInterface {
    fun initialize(apiKey: String, context: Context, debugMode: Boolean = false)
    fun sendEvent(eventName: String, params: Map<String, Any?>, utmParams: Map<String, Any>, context: Context)
    fun generateDynamicLink(route: String, params: Map<String, Any?>?, shortLink: Boolean = true, callback: (String?) -> Unit)
    fun getLink(intent: Intent?): LinkTask
}
