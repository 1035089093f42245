package com.calnoro.smartlinks.models

/**
 * Deep link route model
 */
data class DeepLinkRoute(
    val url: String,
    val parameters: Map<String, String> = emptyMap(),
    val isFirstLaunch: Boolean = false
)
