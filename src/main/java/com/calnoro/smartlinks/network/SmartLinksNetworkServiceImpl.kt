/*
 * Performs the SDK's HTTP calls with one OkHttp client and one Gson instance: fetching the app
 * slug, creating links, checking deferred matches, and sending single or batched events. Every
 * request builder goes through SmartLinksTracking.applyHeaders before its method and body are set.
 * Calls use the blocking execute() inside suspend functions, so the caller's dispatcher decides
 * which thread blocks. The three lookup methods log any exception and return null. The two event
 * senders rethrow as IOException.
 */
package com.calnoro.smartlinks.network

import android.net.Uri
import com.calnoro.smartlinks.SmartLinksSdk
import com.calnoro.smartlinks.interfaces.SmartLinksNetworkService
import com.calnoro.smartlinks.models.AppResponse
import com.calnoro.smartlinks.models.DeepLinkMatchResponse
import com.calnoro.smartlinks.models.requests.AppRequest
import com.calnoro.smartlinks.models.requests.BatchEventRequest
import com.calnoro.smartlinks.models.requests.DeferredMatchRequest
import com.calnoro.smartlinks.models.requests.EventRequest
import com.google.gson.Gson
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Implementation of SmartLinks network service
 */
class SmartLinksNetworkServiceImpl : SmartLinksNetworkService {

    /**
     * These are shared by all calls, so every request reuses the same client and its connection
     * pool.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient()
    private val gson = Gson()

    override suspend fun getApp(request: AppRequest): AppResponse? {
        val httpRequest = SmartLinksTracking.applyHeaders(Request.Builder().url(SdkConstants.getAppEndpoint()))
            .get().build()

        return try {
            // use() closes the response when the block ends, including when it throws.
            client.newCall(httpRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    SmartLinksSdk.log("Get App failed: HTTP ${response.code}", true)
                    throw IOException("Get App failed: HTTP ${response.code}")
                }
                val responseBody = response.body.string()
                val json = gson.fromJson(responseBody, Map::class.java)
                // A missing or non-string "app_slug" makes this cast throw, and the catch below
                // turns that into null.
                AppResponse(json["app_slug"] as String)
            }
        } catch (e: Exception) {
            SmartLinksSdk.log("Error creating link: ${e.message}", true)
            null
        }
    }

    /**
     * For example, route "promo", slug "app", and params {code=5} give BASE_URL +
     * "/l/app/promo?code=5". A null value is appended as the text "null" because toString() is
     * called on it.
     */
    private fun getLongDynamicLink(params: Map<String, Any?>?, route: String, appSlug: String): String {
        // {BASE_URL}/l/{app_slug}{route}
        var url = "${SdkConstants.BASE_URL}${SdkConstants.DEEP_LINK_URL_PATH_PREFIX}$appSlug"
        // Adds the separating slash only when the route lacks one, so "promo" and "/promo" give
        // the same URL.
        url += if(route.startsWith('/')) route else "/$route"

        val uriBuilder = Uri.parse(url).buildUpon()
        params?.forEach { (key, value) ->
            uriBuilder.appendQueryParameter(key, value.toString())
        }
        return uriBuilder.build().toString()
    }

    override suspend fun createDynamicLink(route: String, params: Map<String, Any?>?, shortLink: Boolean, apiKey: String, appSlug: String?): String? {
        // A long link is built locally only when a slug is known. Without a slug, even a long-link
        // request goes to the server.
        if(!shortLink && appSlug != null) {
            return getLongDynamicLink(params, route, appSlug)
        }

        // Null params are sent as an empty JSON object rather than null.
        val bodyMap = mutableMapOf<String, Any?>(
            "route" to route,
            "params" to (params ?: emptyMap<String, Any>()),
            "api_key" to apiKey
        )

        // Enrich payload with tracking properties
        SmartLinksTracking.enrichJsonMap(bodyMap)

        // The map is serialized here, after enrichment, so the added tracking fields are part of
        // the body.
        val request = SmartLinksTracking.applyHeaders(Request.Builder().url(SdkConstants.getLinkCreateEndpoint()))
            .post(gson.toJson(bodyMap).toRequestBody(jsonMediaType)).build()

        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    SmartLinksSdk.log("Link creation failed: HTTP ${response.code}", true)
                    throw IOException("Link creation failed: HTTP ${response.code}")
                }
                val responseBody = response.body.string()
                val json = gson.fromJson(responseBody, Map::class.java)
                // Returns null when the response has no "short_url".
                json["short_url"] as String?
            }
        } catch (e: Exception) {
            SmartLinksSdk.log("Error creating link: ${e.message}", true)
            null
        }
    }

    override suspend fun checkDeferredLinkMatch(request: DeferredMatchRequest): DeepLinkMatchResponse? {
        // The request is serialized with Gson's field naming, and those names become the JSON
        // keys.
        val json = gson.toJson(request)

        val httpRequest = SmartLinksTracking.applyHeaders(Request.Builder().url(SdkConstants.getDeferredMatchEndpoint()))
            .post(json.toRequestBody(jsonMediaType)).build()

        return try {
            client.newCall(httpRequest).execute().use { response ->
                when (response.code) {
                    200 -> {
                        val responseJson = response.body.string()
                        // Gson returns null for an empty body, which reads as no match.
                        gson.fromJson(responseJson, DeepLinkMatchResponse::class.java)
                    }
                    // These codes return null without logging, unlike the error branch.
                    404, 204 -> null // No match found
                    else -> {
                        SmartLinksSdk.log("Match check failed: HTTP ${response.code}", true)
                        throw IOException("Match check failed: HTTP ${response.code}")
                    }
                }
            }
        } catch (e: Exception) {
            SmartLinksSdk.log("Error checking deferred link: ${e.message}", true)
            null
        }
    }

    override suspend fun sendEvent(request: EventRequest) {
        val json = gson.toJson(request)

        val httpRequest = SmartLinksTracking.applyHeaders(Request.Builder().url(SdkConstants.getEventEndpoint()))
            .post(json.toRequestBody(jsonMediaType)).build()

        try {
            client.newCall(httpRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    // The error body is read only so it can be included in the log line.
                    val errorBody = response.body.string()
                    SmartLinksSdk.log("Event ${request.eventName} send failed: HTTP ${response.code} $errorBody", true)
                    throw IOException("Event send failed: HTTP ${response.code}")
                }
            }
        } catch (e: IOException) {
            // Rethrowing as is keeps the HTTP-failure exception from being wrapped a second time
            // by the branch below.
            throw e
        } catch (e: Exception) {
            SmartLinksSdk.log("Network error sending event ${request.eventName}: ${e.message}", true)
            // Other exceptions are wrapped with the original as the cause, so callers only need to
            // handle IOException.
            throw IOException("Network error sending event ${request.eventName}", e)
        }
    }

    override suspend fun sendBatchEvents(request: BatchEventRequest) {
        val json = gson.toJson(request)

        val httpRequest = SmartLinksTracking.applyHeaders(Request.Builder().url(SdkConstants.getBatchEventsEndpoint()))
            .post(json.toRequestBody(jsonMediaType)).build()
        // As in sendEvent, failures reach the caller as an IOException, so it can keep the batch.
        try {
            client.newCall(httpRequest).execute().use { response ->
                if (!response.isSuccessful) {
                    SmartLinksSdk.log("Batch event send failed: HTTP ${response.code}", true)
                    throw IOException("Batch event send failed: HTTP ${response.code}")
                }
            }
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            // This matches sendEvent, but the HTTP-failure log above omits the response body.
            SmartLinksSdk.log("Network error sending batch events: ${e.message}", true)
            throw IOException("Network error sending batch events", e)
        }
    }
}
