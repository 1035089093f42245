package com.calnoro.smartlinks.models.requests

import com.google.gson.annotations.SerializedName

// The request object for sending a single event together with its device info.
data class EventRequest(
    @SerializedName("event_name")
    val eventName: String,
    val params: Map<String, Any?>? = emptyMap(),
    @SerializedName("device_info")
    val deviceInfo: Map<String, Any>,
    @SerializedName("utm")
    val utmParams: Map<String, Any?>? = emptyMap(),
    @SerializedName("api_key")
    val apiKey: String,
    @SerializedName("app_user_id")
    val appUserId: String? = null,
    @SerializedName("debug")
    val debug: Boolean? = null
)
