package com.calnoro.smartlinks.managers

import android.content.Context
import com.calnoro.smartlinks.SmartLinksIdentity
import com.calnoro.smartlinks.SmartLinksSdk
import com.calnoro.smartlinks.interfaces.SmartLinksNetworkService
import com.calnoro.smartlinks.models.requests.BatchEventRequest
import com.calnoro.smartlinks.models.requests.EventRequest
import com.calnoro.smartlinks.models.requests.OfflineEvent
import com.calnoro.smartlinks.network.SdkConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Delivers events, and keeps those that can't be delivered in the [OfflineEventCache] until the
 * connection returns or [trySendCachedEvents] is called.
 */
internal object BatchEventManager {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var networkService: SmartLinksNetworkService? = null
    private var cache: OfflineEventCache? = null
    private var connectivity: NetworkConnectivityManager? = null

    /**
     * Creates the cache and starts watching the connection: each time it comes back, the cache is
     * sent.
     */
    fun initialize(context: Context, networkService: SmartLinksNetworkService) {
        this.networkService = networkService
        cache = OfflineEventCache(context.applicationContext)
        connectivity?.stopMonitoring()
        connectivity = NetworkConnectivityManager(context).also { manager ->
            manager.startMonitoring { connected -> if (connected) trySendCachedEvents() }
        }
    }

    /**
     * Sends the event; when there is no connection or the send fails, caches it instead.
     */
    suspend fun sendEventOrCache(request: EventRequest) {
        val service = networkService
        if (service != null && connectivity?.isCurrentlyConnected() != false) {
            try {
                service.sendEvent(request)
                return
            } catch (e: Exception) {
                SmartLinksSdk.log("Event ${request.eventName} not sent, caching it: ${e.message}", true)
            }
        }
        cache?.cacheEvent(
            OfflineEvent(
                eventName = request.eventName,
                params = request.params.orEmpty(),
                deviceInfo = request.deviceInfo,
                appUserId = request.appUserId,
                debug = request.debug ?: false,
            )
        )
    }

    /**
     * Sends the cached events that are ready as one batch. They leave the cache only once the server
     * took them; otherwise their retry count rises, and past the limit they are dropped.
     */
    fun trySendCachedEvents() {
        val service = networkService ?: return
        val cache = cache ?: return
        val apiKey = SdkConstants.API_KEY ?: return
        scope.launch {
            val events = cache.getEventsReadyForSending()
            if (events.isEmpty()) return@launch
            try {
                service.sendBatchEvents(
                    BatchEventRequest(events, apiKey, SmartLinksIdentity.getAppUserId(), SdkConstants.IS_DEBUG)
                )
                cache.removeEvents(events)
                SmartLinksSdk.log("Sent ${events.size} cached events")
            } catch (e: Exception) {
                cache.handleFailedEvents(events)
            }
        }
    }

    suspend fun getCachedEventCount(): Int = cache?.getCachedEventCount() ?: 0

    suspend fun clearCache() {
        cache?.clearCache()
    }

    /** Stops watching the connection; cached events stay for the next start. */
    fun shutdown() {
        connectivity?.stopMonitoring()
        connectivity = null
    }
}
