package com.calnoro.smartlinks.models

import com.google.gson.annotations.SerializedName

/**
 * Deep link match response
 */
data class DeepLinkMatchResponse(
    @SerializedName("has_deferred_link")
    val hasDeferredLink: Boolean,
    val url: String?,
    val parameters: Map<String, Any?>? = emptyMap(),
    val utmParams: Map<String, Any?>? = emptyMap(),
    @SerializedName("campaign_info")
    val campaignInfo: Any?
)
