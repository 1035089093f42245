/*
 * Builds SmartLinks v1 and v2 REST requests with one OkHttpClient and Gson, and turns each
 * response into a map, a list of maps or a Boolean. Each public method fills in a path, a body or
 * query parameters, then hands off to a shared helper. postJson, postJsonWithAuth, getJsonMap,
 * getJsonList and postTrackingOnly all start from authRequest, and every outgoing body passes
 * through a SmartLinksTracking hook before it is sent. Calls run with execute() on the calling
 * coroutine's thread. Non-2xx responses and caught exceptions become null, false or an empty list.
 */
package com.calnoro.smartlinks.network

import com.calnoro.smartlinks.SmartLinksIdentity
import com.calnoro.smartlinks.SmartLinksSdk
import com.calnoro.smartlinks.models.SmartLinksAppItem
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTP client for SmartLinks v1/v2 REST APIs.
 */
class SmartLinksApiClient(
    private val gson: Gson = Gson(),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {

    /**
     * The one media type used for every JSON POST body built in this class.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * Read again on each access. When SdkConstants.API_KEY is null, error() throws
     * IllegalStateException outside any try, so socialAuth, getCommunity and both like toggles
     * throw instead of returning null.
     */
    private val apiKey: String get() = SdkConstants.API_KEY ?: error("SmartLinks is not initialized")

    // MARK: - V2 API

    suspend fun validatePromoCode(code: String): Map<String, Any?>? {
        // Validate and redeem send the same body, {"code": code}, and differ only by path.
        val url = SdkConstants.getV2Endpoint("/promo-codes/validate")
        return postJson(url, mapOf("code" to code))
    }

    suspend fun redeemPromoCode(code: String): Map<String, Any?>? {
        val url = SdkConstants.getV2Endpoint("/promo-codes/redeem")
        return postJson(url, mapOf("code" to code))
    }

    suspend fun verifyGooglePurchase(
        productId: String,
        token: String,
    ): Map<String, Any?>? {
        // The body carries product_id and token; the result is null on a non-2xx status or an
        // exception.
        val url = SdkConstants.getV2Endpoint("/verify/google")
        return postJson(
            url,
            mapOf(
                "product_id" to productId,
                "token" to token,
            ),
        )
    }

    // MARK: - V1 API

    suspend fun fetchApps(): List<Map<String, Any?>> {
        val url = SdkConstants.getV1Endpoint("/apps")
        return getJsonList(url)
    }

    /**
     * Each raw map is converted with SmartLinksAppItem.fromMap, so a failed fetchApps call gives
     * an empty list here too.
     */
    suspend fun fetchAppItems(): List<SmartLinksAppItem> =
        fetchApps().map { SmartLinksAppItem.fromMap(it) }

    /**
     * Every authenticated request starts here, so the tracking headers are set before any
     * caller-specific header.
     */
    private fun authRequest(url: String): Request.Builder =
        SmartLinksTracking.applyHeaders(Request.Builder().url(url))

    suspend fun submitFeedback(
        content: String,
        platform: String,
        version: String,
        name: String?,
        email: String?,
        isPremium: Boolean,
        attachment: File?,
    ): Boolean {
        // The premium flag goes out as the text "1" or "0", since form parts are strings.
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("content", content)
            .addFormDataPart("platform", platform)
            .addFormDataPart("version", version)
            .addFormDataPart("is_premium", if (isPremium) "1" else "0")

        // A null or blank name or email leaves that part out entirely.
        if (!name.isNullOrBlank()) body.addFormDataPart("name", name)
        if (!email.isNullOrBlank()) body.addFormDataPart("email", email)

        attachment?.let { file ->
            val mimeType = feedbackMimeType(file)
            body.addFormDataPart(
                "attachment",
                file.name,
                file.asRequestBody(mimeType.toMediaType()),
            )
        }
        // Tracking parts are added after all of the form's own parts, just before the body is
        // built.
        SmartLinksTracking.enrichFormBuilder(body)

        val request = authRequest(SdkConstants.getV1Endpoint("/feedback"))
            .post(body.build())
            .build()

        // True only when the status is 2xx and the body does not hold "success": false.
        return executeBoolean(request)
    }

    /**
     * A null type gives plain "/ads/fetch", and "banner" gives "/ads/fetch?type=banner".
     */
    suspend fun fetchAds(type: String? = null): List<Map<String, Any?>> =
        getJsonList(
            SdkConstants.getV1Endpoint("/ads/fetch" + type?.let { "?type=$it" }.orEmpty()),
        )

    /**
     * Impression and click tracking both send an empty JSON map that only the tracking hook fills
     * in.
     */
    suspend fun trackAdImpression(adId: Int): Boolean =
        postTrackingOnly(SdkConstants.getV1Endpoint("/ads/$adId/impression"))

    suspend fun trackAdClick(adId: Int): Boolean =
        postTrackingOnly(SdkConstants.getV1Endpoint("/ads/$adId/click"))

    suspend fun getCommunities(): List<Map<String, Any?>> =
        getJsonList(SdkConstants.getV1Endpoint("/communities"))

    suspend fun getPosts(communityId: Int, authToken: String? = null): List<Map<String, Any?>> {
        // The Authorization header is added only when authToken is non-null.
        val url = SdkConstants.getV1Endpoint("/posts?community_id=$communityId")
        return getJsonList(url, authToken)
    }

    suspend fun socialAuth(
        provider: String,
        accessToken: String,
        project: String? = null,
    ): Map<String, Any?>? {
        // The provider string goes straight into the path; socialAuthApple passes "apple".
        val url = SdkConstants.getV1Endpoint("/social-auth/$provider")
        val body = mutableMapOf<String, Any?>("access_token" to accessToken)
        body["api_key"] = apiKey
        // A null or blank project is left out of the body.
        if (!project.isNullOrBlank()) body["project"] = project
        return postJson(url, body)
    }

    suspend fun getBlogs(page: Int = 1, search: String? = null): Map<String, Any?>? {
        // A non-blank search takes precedence and page is ignored. URLEncoder turns "a b" into
        // "a+b", giving "/blogs/search?q=a+b".
        val path = if (search.isNullOrBlank()) {
            "/blogs?page=$page"
        } else {
            "/blogs/search?q=${URLEncoder.encode(search, "UTF-8")}"
        }
        // Uses executeMap directly, so callers get the whole response object rather than an
        // extracted "data" list.
        return executeMap(authRequest(SdkConstants.getV1Endpoint(path)).get().build())
    }

    suspend fun getBlogPost(slug: String): Map<String, Any?>? =
        executeMap(authRequest(SdkConstants.getV1Endpoint("/blog-posts/$slug")).get().build())

    suspend fun getCommunity(): Map<String, Any?>? =
        getJsonMap(SdkConstants.getV1Endpoint("/community") + "?api_key=$apiKey")

    /**
     * The body holds only api_key plus tracking fields; the user is identified by the bearer
     * token.
     */
    suspend fun togglePostLike(postId: Int, authToken: String): Map<String, Any?>? =
        postJsonWithAuth(
            SdkConstants.getV1Endpoint("/posts/$postId/like"),
            mapOf("api_key" to apiKey),
            authToken,
        )

    suspend fun createPost(
        communityId: String,
        title: String,
        content: String,
        authToken: String,
    ): Map<String, Any?>? =
        postJsonWithAuth(
            SdkConstants.getV1Endpoint("/posts"),
            mapOf(
                "community_id" to communityId,
                "title" to title,
                "content" to content,
            ),
            authToken,
        )

    suspend fun socialAuthApple(accessToken: String, project: String? = null): Map<String, Any?>? =
        socialAuth("apple", accessToken, project)

    suspend fun getComments(postId: String, authToken: String? = null): Map<String, Any?>? =
        getJsonMap(SdkConstants.getV1Endpoint("/comments") + "?post_id=$postId", authToken)

    suspend fun createComment(
        postId: String,
        content: String,
        authToken: String,
        parentId: String? = null,
    ): Map<String, Any?>? {
        val body = mutableMapOf<String, Any?>(
            "post_id" to postId,
            "content" to content,
        )
        // A null or blank parentId is left out, so the comment is posted without a parent.
        parentId?.takeIf { it.isNotBlank() }?.let { body["parent_id"] = it }
        return postJsonWithAuth(SdkConstants.getV1Endpoint("/comments"), body, authToken)
    }

    suspend fun toggleCommentLike(commentId: String, authToken: String): Map<String, Any?>? =
        postJsonWithAuth(
            SdkConstants.getV1Endpoint("/comments/$commentId/like"),
            mapOf("api_key" to apiKey),
            authToken,
        )

    suspend fun fetchActiveNotificationAd(
        appId: Int? = null,
        language: String? = null,
        isDebug: Boolean = false,
    ): Map<String, Any?>? {
        // is_debug always comes first so that app_id can follow with "&". For example, appId 7
        // with isDebug false gives "?is_debug=false&app_id=7".
        val query = buildString {
            append("?is_debug=$isDebug")
            appId?.let { append("&app_id=$it") }
        }
        val builder = authRequest(SdkConstants.getV1Endpoint("/notification-ads/active$query"))
        // The language goes in the Accept-Language header, not in the query.
        language?.takeIf { it.isNotBlank() }?.let { builder.header("Accept-Language", it) }
        return executeMap(builder.get().build())
    }

    suspend fun registerDevice(
        fcmToken: String,
        platform: String? = null,
        deviceType: String? = null,
        appVersion: String? = null,
        language: String? = null,
    ): Map<String, Any?>? {
        // Optional fields are left out when null or blank. app_user_id is added whenever
        // SmartLinksIdentity returns one.
        val body = mutableMapOf<String, Any?>("fcm_token" to fcmToken)
        platform?.takeIf { it.isNotBlank() }?.let { body["platform"] = it }
        deviceType?.takeIf { it.isNotBlank() }?.let { body["device_type"] = it }
        appVersion?.takeIf { it.isNotBlank() }?.let { body["app_version"] = it }
        language?.takeIf { it.isNotBlank() }?.let { body["language"] = it }
        SmartLinksIdentity.getAppUserId()?.let { body["app_user_id"] = it }
        return postJson(
            SdkConstants.getV1Endpoint("/devices/register"),
            body,
        )
    }

    suspend fun trackNotificationAdImpression(adId: Int): Boolean =
        postTrackingOnly(SdkConstants.getV1Endpoint("/notification-ads/$adId/impression"))

    suspend fun trackNotificationAdClick(adId: Int): Boolean =
        postTrackingOnly(SdkConstants.getV1Endpoint("/notification-ads/$adId/click"))

    // MARK: - AI pipeline

    /**
     * POST multipart form to the v1 /ai/process endpoint with instructions JSON + named files.
     */
    suspend fun processAiPipeline(
        instructions: Map<String, Any?>,
        files: Map<String, File> = emptyMap(),
    ): Map<String, Any?>? {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // All instructions go as a single text part holding their Gson JSON.
        builder.addFormDataPart("instructions", gson.toJson(instructions))

        // Each map key becomes the form field name, and the file's own name becomes the upload
        // filename.
        for ((fieldName, file) in files) {
            val mimeType = aiFileMimeType(file)
            builder.addFormDataPart(
                fieldName,
                file.name,
                file.asRequestBody(mimeType.toMediaType()),
            )
        }
        SmartLinksTracking.enrichFormBuilder(builder)

        // Headers come from applyAiHeaders instead of authRequest, so this request skips
        // applyHeaders.
        val request = SmartLinksTracking.applyAiHeaders(
            Request.Builder().url(SdkConstants.getV1Endpoint("/ai/process")),
        ).post(builder.build()).build()

        return executeMap(request)
    }

    // MARK: - HTTP helpers

    private suspend fun postJson(url: String, body: Map<String, Any?>): Map<String, Any?>? {
        // toMutableMap makes a new map, so enrichment never alters the caller's body.
        val enriched = SmartLinksTracking.enrichJsonMap(body.toMutableMap())
        val request = authRequest(url)
            .post(gson.toJson(enriched).toRequestBody(jsonMediaType))
            .build()
        return executeMap(request)
    }

    private suspend fun postJsonWithAuth(
        url: String,
        body: Map<String, Any?>,
        authToken: String,
    ): Map<String, Any?>? {
        val enriched = SmartLinksTracking.enrichJsonMap(body.toMutableMap())
        // header() replaces any Authorization value that authRequest may already have set.
        val request = authRequest(url)
            .header("Authorization", "Bearer $authToken")
            .post(gson.toJson(enriched).toRequestBody(jsonMediaType))
            .build()
        return executeMap(request)
    }

    /**
     * Not suspend, but callable from the suspend methods because it blocks until the response
     * arrives.
     */
    private fun getJsonMap(
        url: String,
        authToken: String? = null,
    ): Map<String, Any?>? {
        val builder = authRequest(url)
        authToken?.let { builder.header("Authorization", "Bearer $it") }
        return executeMap(builder.get().build())
    }

    /** Posts tracking POST and returns only whether the request succeeded. */
    private fun postTrackingOnly(url: String): Boolean {
        // The body starts empty, so it holds only what the tracking hook adds.
        val body = SmartLinksTracking.enrichJsonMap(mutableMapOf())
        val request = authRequest(url)
            .post(gson.toJson(body).toRequestBody(jsonMediaType))
            .build()
        return executeBoolean(request)
    }

    private fun getJsonList(
        url: String,
        authToken: String? = null,
        authenticated: Boolean = true,
    ): List<Map<String, Any?>> {
        return try {
            val builder = if (authenticated) {
                authRequest(url)
            } else {
                Request.Builder().url(url)
            }
            authToken?.let { builder.header("Authorization", "Bearer $it") }
            client.newCall(builder.get().build()).execute().use { response ->
                if (!response.isSuccessful) return emptyList()
                val body = response.body.string()
                // Gson yields a raw map, and "data" must be a JSON array of objects; otherwise the
                // result is an empty list.
                val map = gson.fromJson(body, Map::class.java) ?: return emptyList()
                @Suppress("UNCHECKED_CAST")
                val data = map["data"] as? List<Map<String, Any?>> ?: return emptyList()
                // Round-trips "data" through JSON so the result carries the declared
                // List<Map<String, Any?>> type; numbers still come back as Double.
                gson.fromJson(
                    gson.toJson(data),
                    object : TypeToken<List<Map<String, Any?>>>() {}.type,
                )
            }
        } catch (e: Exception) {
            // Network errors and parse failures all end here. Callers
            // cannot tell a failure from an empty result.
            SmartLinksSdk.log("API error in getJsonList: ${e.message}", true)
            emptyList()
        }
    }

    private fun executeMap(request: Request): Map<String, Any?>? {
        return try {
            // use closes the response on every path. The early return exits executeMap with null
            // on a non-2xx status.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                val body = response.body.string()
                val type = object : TypeToken<Map<String, Any?>>() {}.type
                // Gson returns null for an empty body. A body that is not a JSON object throws,
                // and the catch below turns that into null.
                gson.fromJson(body, type)
            }
        } catch (e: Exception) {
            SmartLinksSdk.log("API error: ${e.message}", true)
            null
        }
    }

    private fun executeBoolean(request: Request): Boolean {
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return false
                val body = response.body.string()
                // A 2xx response with a blank body counts as success.
                if (body.isBlank()) return true
                val type = object : TypeToken<Map<String, Any?>>() {}.type
                val map: Map<String, Any?>? = gson.fromJson(body, type)
                // A missing or non-Boolean "success" counts as true: {"success":false} gives
                // false, and {"success":"no"} gives true.
                map?.get("success") as? Boolean ?: true
            }
        } catch (e: Exception) {
            SmartLinksSdk.log("API error: ${e.message}", true)
            false
        }
    }

    /**
     * Any extension not listed, including a file with no extension, falls back to
     * application/octet-stream.
     */
    private fun feedbackMimeType(file: File): String =
        when (file.extension.lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "pdf" -> "application/pdf"
            "txt" -> "text/plain"
            else -> "application/octet-stream"
        }

    /**
     * Audio and image types are checked first, and anything else goes to feedbackMimeType, so
     * "pdf" still maps to application/pdf.
     */
    private fun aiFileMimeType(file: File): String =
        when (file.extension.lowercase(Locale.ROOT)) {
            "mp3" -> "audio/mpeg"
            "m4a" -> "audio/mp4"
            "wav" -> "audio/wav"
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> feedbackMimeType(file)
        }
}
