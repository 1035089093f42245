package com.calnoro.smartlinks

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.core.net.toUri

import com.calnoro.smartlinks.interfaces.SmartLinksInterface
import com.calnoro.smartlinks.interfaces.SmartLinksNetworkService
import com.calnoro.smartlinks.managers.BatchEventManager
import com.calnoro.smartlinks.managers.FingerprintManager
import com.calnoro.smartlinks.managers.LinkTask
import com.calnoro.smartlinks.managers.SDKInitializer
import com.calnoro.smartlinks.models.DeviceInfo
import com.calnoro.smartlinks.models.PendingLinkData
import com.calnoro.smartlinks.models.requests.AppRequest
import com.calnoro.smartlinks.models.requests.DeferredMatchRequest
import com.calnoro.smartlinks.models.requests.EventRequest
import com.calnoro.smartlinks.network.SdkConstants
import com.calnoro.smartlinks.network.SmartLinksNetworkServiceImpl

import java.util.Collections

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * SmartLinks SDK for Android
 *
 * An SDK for handling deep links, deferred deep linking, and analytics
 * with device fingerprinting and cached event delivery.
 *
 * @sample
 * ```kotlin
 * // Initialize SDK in Application onCreate or Main Activity
 * SmartLinks.initialize("sl_live_your_api_key_here", context, debugMode = true)
 *
 * // Handle deep links in Activity onCreate
 * val linkTask = SmartLinks.getLink(intent)
 * linkTask.onSuccess { linkData ->
 *     linkData?.link?.let { url ->
 *         // Handle the deep link URL
 *     }
 * }.onFailure { error ->
 *     // Handle error
 * }
 *
 * // Track events
 * SmartLinks.sendEvent("purchase", mapOf("amount" to 99.99), context = context)
 * ```
 */
@Deprecated(
    message = "Use SmartLinks from the smartlinks-sdk artifact instead.",
    replaceWith = ReplaceWith("SmartLinks", "com.calnoro.smartlinks.SmartLinks")
)
object SmartLinksSdk : SmartLinksInterface {

    private const val TAG = "SmartLinks"

    private val networkService: SmartLinksNetworkService = SmartLinksNetworkServiceImpl()

    private val fingerprintManager = FingerprintManager()

    // --- Deferred Link Handling ---
    private var pendingDeferredData: PendingLinkData? = null
    /**
     * Flips from false to true once per process and is never reset.
     */
    private var isDeferredCheckComplete = false // Tracks if the background check is done

    // --- Task Management ---
    private val waitingLinkTasks = Collections.synchronizedList<LinkTask>(mutableListOf())

    /**
     * Initializes the SmartLinks SDK with your project's API key and context.
     * Must be called as early as possible, preferably in Application.onCreate() or MainActivity.onCreate().
     *
     * @param apiKey Your SmartLinks API key (e.g., "sl_live_abc123def456")
     * @param context Android application context
     * @param debugMode Enable debug logging and mark events as test events
     *
     * @sample
     * ```kotlin
     * // In Application.onCreate()
     * SmartLinks.initialize(
     *     apiKey = "sl_live_your_api_key_here",
     *     context = this,
     *     debugMode = BuildConfig.DEBUG
     * )
     * ```
     */
    override fun initialize(apiKey: String, context: Context, debugMode: Boolean) {
        // Set before any logging so the calls below already follow the chosen debug mode.
        SdkConstants.IS_DEBUG = debugMode
        log("Initializing SmartLinks SDK (debugMode=${debugMode}, sdkVersion=${SdkConstants.SDK_VERSION}, apiVersion=${SdkConstants.VERSION}, apiKey=${maskApiKey(apiKey)})")
        SmartLinksIdentity.bind(context)
        BatchEventManager.initialize(context, networkService)
        // The id is created here, before SDKInitializer runs, because the deferred check below
        // reads it with requireAppUserId().
        val appUserId = SmartLinksIdentity.ensureAppUserId(context)
        log("App user id ready (id=${maskId(appUserId)})")

        val isFirstLaunch = SDKInitializer.initialize(
            apiKey = apiKey,
            context = context,
            onFirstLaunch = {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        log("Starting deferred link check...")
                        val fingerprint = fingerprintManager.generateDeviceFingerprint(context)

                        val deviceInfo = DeviceInfo.fromContext(context, sdkVersion = SdkConstants.SDK_VERSION, apiVersion = SdkConstants.VERSION)
                        val appUserId = SmartLinksIdentity.requireAppUserId()

                        val deferredMatchRequest = DeferredMatchRequest(
                            deviceFingerprint = fingerprint,
                            apiKey = SdkConstants.API_KEY!!,
                            appUserId = appUserId,
                            deviceInfo = deviceInfo.toMap()
                        )

                        val nativeResponse = networkService.checkDeferredLinkMatch(deferredMatchRequest)

                        // Handle success response
                        if (nativeResponse != null) {
                            log("Deferred match response received. Has link: ${nativeResponse.hasDeferredLink}")

                            // Only use UTMs if a link was actually found.
                            // If organic (hasDeferredLink = false), we do NOT attribute UTMs to the install.
                            val eventUtms = if (nativeResponse.hasDeferredLink) {
                                nativeResponse.utmParams ?: emptyMap()
                            } else {
                                emptyMap()
                            }

                            val referrer = nativeResponse.url ?: "organic"

                            val eventParams = mapOf(
                                "referrer" to referrer,
                                "deferred_link" to if (nativeResponse.hasDeferredLink) "true" else "false",
                                "parameters" to (nativeResponse.parameters?.toString() ?: "{}")
                            )

                            val installEvent = EventRequest(
                                eventName = "app_installed",
                                params = eventParams,
                                deviceInfo = deviceInfo.toMap(),
                                utmParams = eventUtms, // Only sending UTMs if link found
                                apiKey = SdkConstants.API_KEY!!,
                                appUserId = SmartLinksIdentity.getAppUserId()
                            )

                            BatchEventManager.sendEventOrCache(installEvent)

                            // Store deferred link data if it exists
                            SDKInitializer.markFirstLaunchComplete()
                            if (nativeResponse.hasDeferredLink) {
                                val urlString = nativeResponse.url
                                if (urlString != null) {
                                    log("Processing deferred link URL: $urlString")
                                    val deferredLinkUri = if (urlString.startsWith("http")) {
                                        urlString.toUri() // Use KTX extension
                                    } else {
                                        "https://smartlinks.live/l/$urlString".toUri() // Use KTX extension
                                    }

                                    // For the link path "/l/myapp/promo/42/" this gives "myapp/promo/42",
                                    // then ["myapp", "promo/42"]. The slug is "myapp" and the path
                                    // is "/promo/42". With no second segment the path is "/".
                                    val cleanPath = deferredLinkUri.path.orEmpty().removePrefix(SdkConstants.DEEP_LINK_URL_PATH_PREFIX).trim('/')
                                    val segments = cleanPath.split("/", limit = 2)
                                    val appSlug = segments.getOrNull(0)
                                    val deepLinkPath = if (segments.size > 1) "/${segments[1]}" else "/"

                                    val mergedParams = mutableMapOf<String, String>()

                                    log("Merging parameters: ${nativeResponse.parameters}")
                                    nativeResponse.parameters?.forEach { (key, value) ->
                                        mergedParams[key] = value?.toString() ?: ""
                                    }

                                    val finalPendingData = PendingLinkData(
                                        link = deferredLinkUri,
                                        appSlug = appSlug,
                                        path = deepLinkPath,
                                        parameters = mergedParams,
                                    )

                                    log("Final Pending Data prepared: $finalPendingData. Setting pendingDeferredData...")
                                    // The pending data is written on Main and this block finishes
                                    // before the finally block runs. Waiting tasks released by
                                    // markDeferredCheckComplete therefore see it.
                                    withContext(Dispatchers.Main) {
                                        pendingDeferredData = finalPendingData
                                        log("pendingDeferredData set on Main thread.")
                                    }
                                }
                            }
                        } else {
                            log("Deferred match response was null")
                        }
                    } catch (e: Exception) {
                        log("Exception in deferred check: ${e.message}", true)
                        e.printStackTrace()
                    } finally {
                        // Robust finally block ensures this runs regardless of path
                        log("Marking deferred check complete")
                        // Runs on success, null response and exception alike. Without it, getLink
                        // calls without an intent URI that were queued while waiting would never
                        // complete.
                        markDeferredCheckComplete()
                    }
                }
            },
            getAppSlug = {
                CoroutineScope(Dispatchers.IO).launch {
                    log("Fetching app slug from ${SdkConstants.getAppEndpoint()}")
                    val response = networkService.getApp(AppRequest(apiKey))
                    val fetchedSlug = response?.appSlug

                    if (fetchedSlug != null) {
                        SDKInitializer.setAppSlug(fetchedSlug)
                        log("App slug resolved: $fetchedSlug")
                    } else {
                        log("App slug fetch returned no slug", true)
                    }
                }
            }
        )

        // With no deferred check pending, completion is marked at once. getLink without an intent
        // URI then resolves to null instead of waiting.
        if (!isFirstLaunch) {
            markDeferredCheckComplete()
        }

        val slugStatus = SdkConstants.APP_SLUG ?: "pending"
        log(
            "SmartLinks SDK initialized (firstLaunch=$isFirstLaunch, appSlug=$slugStatus, deferredCheck=${if (isFirstLaunch) "scheduled" else "skipped"})"
        )
    }

    // --- Task Management Helpers ---

    private fun markDeferredCheckComplete() {
        // The flag is set and the queue drained on Main, so waiting tasks complete on the same
        // thread as every other triggerSuccess call.
        CoroutineScope(Dispatchers.Main).launch {
            synchronized(waitingLinkTasks) { isDeferredCheckComplete = true }
            processWaitingTasks()
        }
    }

    private fun processWaitingTasks() {
        // Iterating a synchronizedList needs its own lock held, because getLink adds tasks from IO
        // threads.
        synchronized(waitingLinkTasks) {
            val iterator = waitingLinkTasks.iterator()
            while (iterator.hasNext()) {
                val task = iterator.next()
                // Each task is removed before it is triggered, so each fires at most once. These
                // tasks get pendingDeferredData without clearing it.
                iterator.remove()
                task.triggerSuccess(pendingDeferredData)
            }
        }
    }

    /**
     * Helper to get an Intent containing the Deferred Deep Link for Application Processing.
     */
    fun getPendingIntent(): Intent? {
        // Reading here does not consume the deferred data; only getLink clears it.
        val pendingData = pendingDeferredData ?: return null
        val uri = pendingData.link ?: return null

        return Intent().apply {
            data = uri
        }
    }

    /**
     * Queues an analytics event for delivery, caching it when it cannot be sent right away.
     */
    override fun sendEvent(
        eventName: String,
        params: Map<String, Any?>,
        utmParams: Map<String, Any>,
        context: Context
    ) {

        SDKInitializer.checkInitialized()
        // The key is read on the calling thread right after the initialization check, before the
        // coroutine starts.
        val apiKey = SdkConstants.API_KEY!!

        CoroutineScope(Dispatchers.IO).launch {
            log("Queuing event: $eventName")

            val deviceInfo =
                DeviceInfo.fromContext(
                    context,
                    sdkVersion = SdkConstants.SDK_VERSION,
                    apiVersion = SdkConstants.VERSION
                )

            val eventRequest = EventRequest(
                eventName = eventName,
                params = params,
                deviceInfo = deviceInfo.toMap(),
                utmParams = utmParams,
                apiKey = apiKey,
                appUserId = SmartLinksIdentity.getAppUserId(),
                debug = SdkConstants.IS_DEBUG
            )
            BatchEventManager.sendEventOrCache(eventRequest)
        }
    }

    /**
     * Resolves the deep link carried by the intent, or the deferred link
     * once the background deferred link check has completed.
     */
    override fun getLink(intent: Intent?): LinkTask {
        // The task is returned at once and completed later. Success and failure are always
        // delivered on Main, or on Main through processWaitingTasks.
        val task = LinkTask()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val intentUri = intent?.data
                // When the intent has a URI, its parse result is final. A URI that does not match
                // the link format yields success(null), and the deferred data is not used.
                if (intentUri != null) {
                    // 1. Intent carries a URI -> parse it directly
                    val parsedData = parseLinkFromUri(intentUri)
                    parsedData?.let { SmartLinksIdentity.persistAttributionFromParams(it.parameters) }
                    withContext(Dispatchers.Main) { task.triggerSuccess(parsedData) }
                    return@launch
                }

                // 2. No intent URI -> Check Deferred Link Status
                // Checked and queued under the queue's lock, which markDeferredCheckComplete also
                // holds to set the flag, so a task is never queued after the queue was drained.
                if (synchronized(waitingLinkTasks) { !isDeferredCheckComplete && waitingLinkTasks.add(task) }) {
                    // Left pending here. markDeferredCheckComplete completes it later.
                    return@launch
                }
                // 3. Check Deferred Link Result
                val data = pendingDeferredData
                if (data != null) {
                    // Consumed once: a later getLink without an intent URI gets null.
                    pendingDeferredData = null // Clear after consuming
                    SmartLinksIdentity.persistAttributionFromParams(data.parameters)
                    withContext(Dispatchers.Main) { task.triggerSuccess(data) }
                } else {
                    // 4. Default case: No deep link and no deferred link found.
                    withContext(Dispatchers.Main) { task.triggerSuccess(null) }
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    task.triggerFailure(e)
                }
            }
        }
        return task
    }

    /**
     * Generates a dynamic link programmatically using the configured App Slug.
     * Useful for creating links to specific routes (e.g., "/settings", "/invite")
     * or continuous marketing campaigns.
     *
     * @param route The internal route to link to (e.g., "/profile/123").
     * @param params Optional query parameters or payload data.
     * @param shortLink If true, attempts to generate a shortened URL.
     * @param callback Called with the generated URL string, or null on failure.
     */
    override fun generateDynamicLink(
        route: String,
        params: Map<String, Any?>?,
        shortLink: Boolean,
        callback: (String?) -> Unit
    ) {
        val currentSlug = SdkConstants.APP_SLUG
        // Without a slug the callback fires synchronously on the caller's thread. Otherwise it
        // fires on Main after the network call.
        if (currentSlug == null) {
            log("App slug not set, cannot generate dynamic link")
            callback(null)
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            val result = networkService.createDynamicLink(
                route = route,
                params = params,
                shortLink = shortLink,
                apiKey = SdkConstants.API_KEY!!,
                appSlug = SdkConstants.APP_SLUG
            )

            if (result == null) {
                log("Failed to generate dynamic link", true)
            } else {
                log("Dynamic link generated: $result")
            }

            withContext(Dispatchers.Main) {
                // A null result is how failure reaches the caller.
                callback(result)
            }
        }
    }

    /**
     * Parses a smartlinks.live/l/ link URI into PendingLinkData,
     * or returns null when the URI does not match that format.
     */
    private fun parseLinkFromUri(uri: Uri): PendingLinkData? {
        try {
            val path = uri.path
            // Check if the URL structure matches the expected link format
            if (uri.host == "smartlinks.live" && path?.startsWith(SdkConstants.DEEP_LINK_URL_PATH_PREFIX) == true) {

                // Remove the leading "/l/" part.
                val linkPath = path.removePrefix(SdkConstants.DEEP_LINK_URL_PATH_PREFIX)

                // Segments contains the remaining parts: [slug, deep_link_path...]
                val segments = linkPath.split("/", limit = 2)
                val linkAppSlug: String? = segments.getOrNull(0)

                // Extract the deep link path from the second segment.
                val deepLinkPath = if (segments.size > 1) "/" + segments[1] else "/"

                // Extract all query parameters
                val parameters = mutableMapOf<String, String>()
                // getQueryParameter returns the first decoded value, so repeated names keep only
                // their first occurrence.
                uri.queryParameterNames.forEach { name ->
                    uri.getQueryParameter(name)?.let { value ->
                        parameters[name] = value
                    }
                }

                return PendingLinkData(
                    link = uri,
                    appSlug = linkAppSlug,
                    path = deepLinkPath,
                    parameters = parameters
                )
            }
        } catch (e: Exception) {
            log("Error parsing link URI: ${e.message}", true)
        }
        return null
    }


    fun log(message: String, isError: Boolean = false) {
        // Errors always print. Info messages print only in debug mode.
        if (!isError && !SdkConstants.IS_DEBUG) {
            return
        }
        if (isError) {
            println("ERROR: [$TAG] $message")
        } else {
            println("INFO: [$TAG] $message")
        }
    }

    private fun maskApiKey(apiKey: String): String {
        // Keys of 12 characters or fewer are hidden completely. Longer keys show 7 leading and 4
        // trailing characters, for example "sl_live_abc123def456" becomes "sl_live...f456".
        if (apiKey.length <= 12) {
            return "***"
        }
        val prefix = apiKey.take(7)
        val suffix = apiKey.takeLast(4)
        return "$prefix...$suffix"
    }

    private fun maskId(id: String): String {
        // Ids of 8 characters or fewer are hidden completely. Longer ids show only their first 8
        // characters.
        if (id.length <= 8) {
            return "***"
        }
        return "${id.take(8)}..."
    }


    suspend fun getPublicIpAddress(): String {
        // A failed lookup yields "unknown_ip" instead of throwing.
        return fingerprintManager.getPublicIp()
    }

    // --- Cached Events Management ---

    /**
     * Manually try to send cached events
     */
    fun trySendCachedEvents() {
        BatchEventManager.trySendCachedEvents()
    }

    /**
     * Get number of cached events
     */
    suspend fun getCachedEventCount(): Int {
        return BatchEventManager.getCachedEventCount()
    }

    /**
     * Clear all cached events (use with caution)
     */
    suspend fun clearCachedEvents() {
        BatchEventManager.clearCache()
    }

    /**
     * Shutdown SDK and clean up resources
     */
    fun shutdown() {
        BatchEventManager.shutdown()
    }
}
