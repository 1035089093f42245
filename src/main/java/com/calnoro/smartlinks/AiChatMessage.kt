package com.calnoro.smartlinks

/**
 * A single message in an AI chat conversation. Used by [SmartLinksAi.chat].
 */
data class AiChatMessage(val role: String, val content: String)
