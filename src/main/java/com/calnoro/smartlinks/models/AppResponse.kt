package com.calnoro.smartlinks.models

/**
 * App response model
 */
data class AppResponse(
    val appSlug: String
)
