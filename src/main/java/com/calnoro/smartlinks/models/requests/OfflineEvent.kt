package com.calnoro.smartlinks.models.requests

import java.util.UUID

/**
 * Offline event data class
 */
data class OfflineEvent(
    val id: String = UUID.randomUUID().toString(),
    val eventName: String,
    val params: Map<String, Any?>,
    val deviceInfo: Map<String, Any> = emptyMap(),
    val timestamp: Long = System.currentTimeMillis(),
    val retryCount: Int = 0,
    val appUserId: String? = null,
    val debug: Boolean = false
)
