package com.calnoro.smartlinks.models.requests

import com.google.gson.annotations.SerializedName

// The request object for a deferred match, carrying the device fingerprint and device info.
data class DeferredMatchRequest(
    @SerializedName("fingerprint")
    val deviceFingerprint: String,
    @SerializedName("api_key")
    val apiKey: String,
    @SerializedName("app_user_id")
    val appUserId: String,
    @SerializedName("device_info")
    val deviceInfo: Map<String, String>
)
