/*
 * Suspending network calls behind the SDK: creating dynamic links, matching deferred deep links,
 * posting single or batched events, and fetching app data. The link, match and app calls have
 * nullable results, so callers must handle an absent value, while the event calls return nothing.
 */
package com.calnoro.smartlinks.interfaces

import com.calnoro.smartlinks.models.AppResponse
import com.calnoro.smartlinks.models.DeepLinkMatchResponse
import com.calnoro.smartlinks.models.requests.AppRequest
import com.calnoro.smartlinks.models.requests.BatchEventRequest
import com.calnoro.smartlinks.models.requests.DeferredMatchRequest
import com.calnoro.smartlinks.models.requests.EventRequest

interface SmartLinksNetworkService {
    suspend fun createDynamicLink(route: String, params: Map<String, Any?>?, shortLink: Boolean, apiKey: String, appSlug: String?): String?
    suspend fun checkDeferredLinkMatch(request: DeferredMatchRequest): DeepLinkMatchResponse?
    suspend fun sendEvent(request: EventRequest)
    suspend fun sendBatchEvents(request: BatchEventRequest)
    suspend fun getApp(request: AppRequest): AppResponse?
}
