/*
 * Builds the server's endpoint URLs and holds shared key names and process-wide settings. Each
 * endpoint builder puts a version string into a path template and prefixes the base URL. The base
 * URL is read from the system property on every call, so changing the property redirects later
 * calls without rebuilding anything.
 */
package com.calnoro.smartlinks.network

/**
 * SDK constants and configuration keys
 */
object SdkConstants {

    /** The server; the JVM system property smartlinks.baseUrl, read on each use, points it elsewhere. */
    val BASE_URL: String get() = System.getProperty("smartlinks.baseUrl", "https://smartlinks.example")
    const val HOST = "smartlinks.example"
    const val VERSION = "v2"
    const val SDK_VERSION = "2.0.1"

    /** Base URL for shareable dynamic links */
    const val SHARE_BASE_URL = "https://smartlinks.example"

    /**
     * Every occurrence of "version" in the template is replaced, and each template has exactly
     * one, so getAppEndpoint() yields BASE_URL + "/api/v2/app" and getAppEndpoint("v1") yields
     * BASE_URL + "/api/v1/app".
     */
    fun getAppEndpoint(version: String = VERSION) = "$BASE_URL${APP_SLUG_ENDPOINT.replace("version", version)}"
    fun getEventEndpoint(version: String = VERSION) = "$BASE_URL${EVENTS_ENDPOINT_VERSIONED.replace("version", version)}"
    fun getBatchEventsEndpoint(version: String = VERSION) = "$BASE_URL${BATCH_EVENTS_ENDPOINT_VERSIONED.replace("version", version)}"
    fun getDeferredMatchEndpoint(version: String = VERSION) = "$BASE_URL${DEFERRED_MATCH_ENDPOINT_VERSIONED.replace("version", version)}"
    fun getLinkCreateEndpoint(version: String = VERSION) = "$BASE_URL${LINK_CREATE_ENDPOINT_VERSIONED.replace("version", version)}"

    private const val APP_SLUG_ENDPOINT = "/api/version/app"
    private const val EVENTS_ENDPOINT_VERSIONED = "/api/version/events"
    private const val BATCH_EVENTS_ENDPOINT_VERSIONED = "/api/version/events/batch"
    private const val DEFERRED_MATCH_ENDPOINT_VERSIONED = "/api/version/deferred-links"
    private const val LINK_CREATE_ENDPOINT_VERSIONED = "/api/version/links/create"

    const val VERSION_V1 = "v1"
    const val DEEP_LINK_URL_PATH_PREFIX = "/l/"

    /**
     * The path is appended as is, so it must start with "/": getV1Endpoint("/events") gives
     * BASE_URL + "/api/v1/events".
     */
    fun getV1Endpoint(path: String): String = "$BASE_URL/api/$VERSION_V1$path"
    fun getV2Endpoint(path: String): String = "$BASE_URL/api/$VERSION$path"

    const val PREFS_NAME = "DeepLinkPrefs"
    const val KEY_FIRST_LAUNCH = "is_first_launch"
    const val KEY_APP_SLUG = "app_slug"
    const val KEY_APP_USER_ID = "app_user_id"
    const val KEY_ATTRIBUTION_ID = "attribution_id"
    const val KEY_PROMO_EXPIRATION = "promo_expiration_date"
    const val ATTRIBUTION_PARAM = "_attribution_id"

    /**
     * These are mutable globals that start as false or null until code assigns them.
     */
    var IS_DEBUG = false
    var API_KEY: String? = null
    var APP_SLUG: String? = null
    var APP_USER_ID: String? = null
}
