package com.calnoro.smartlinks.models.requests

import com.google.gson.annotations.SerializedName

// A request object for sending a batch of offline events.
data class BatchEventRequest(
    val events: List<OfflineEvent>,
    @SerializedName("api_key")
    val apiKey: String,
    @SerializedName("app_user_id")
    val appUserId: String? = null,
    @SerializedName("debug")
    val debug: Boolean? = null
)
