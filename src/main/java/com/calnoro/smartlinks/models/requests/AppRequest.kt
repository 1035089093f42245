package com.calnoro.smartlinks.models.requests

import com.google.gson.annotations.SerializedName

// A base request that only needs the general app-level identifier.
data class AppRequest(
    @SerializedName("api_key")
    val apiKey: String
)
