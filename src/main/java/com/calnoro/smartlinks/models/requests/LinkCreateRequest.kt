package com.calnoro.smartlinks.models.requests

import com.google.gson.annotations.SerializedName

/**
 * A lean data class that holds the parameters required to create a link.
 *
 * @param route The destination route in your app (e.g., "onboarding/special-offer").
 * @param params Optional. Any custom data you want to pass to this specific link.
 * @param apiKey Your app's unique API key.
 */
data class LinkCreateRequest(
    @SerializedName("route")
    val route: String,

    @SerializedName("params")
    val params: Map<String, Any>?,

    @SerializedName("api_key")
    val apiKey: String
)
