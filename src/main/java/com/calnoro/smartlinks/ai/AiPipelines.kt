/*
 * Builds AI request definitions as nested maps. Each function wraps a params map in a one-element
 * list under "pipeline", together with a step id and an action name. Required arguments always go
 * into params, while optional ones are added only when non-null, so an absent key means the caller
 * left it unset. No state is kept between calls, and each call returns new maps.
 */
package com.calnoro.smartlinks.ai

/**
 * Helpers to build AI pipeline definitions. Each function returns a map with a
 * single-step "pipeline" list.
 */
object AiPipelines {
    /** Chat pipeline using prompt_template. */
    fun chatPipeline(
        messages: List<Map<String, String>>,
        systemPrompt: String? = null,
        json: Boolean = false,
        model: String? = null,
        stepId: String = "chat_step"
    ): Map<String, Any> {
        // Flattens the messages into one text, one "role: content" line each; for example, a
        // single user message "Hi" gives "user: Hi". A missing key prints as "null", and an empty
        // list gives an empty prompt.
        val prompt = messages.joinToString("\n") { "${it["role"]}: ${it["content"]}" }
        val params = mutableMapOf<String, Any>(
            "prompt_template" to prompt,
            "json" to json
        )
        // The map's value type is non-null Any, so an unset option is left out rather than stored
        // as null.
        if (systemPrompt != null) params["system_prompt"] = systemPrompt
        if (model != null) params["model"] = model

        // The list always holds exactly one step; stepId has a per-action default that callers may
        // override.
        return mapOf("pipeline" to listOf(mapOf(
            "id" to stepId,
            "action" to "chat",
            "params" to params
        )))
    }

    /** Transcription pipeline. */
    fun transcribePipeline(
        fileKey: String = "audio_file",
        language: String? = null,
        model: String? = null,
        stepId: String = "transcribe_step"
    ): Map<String, Any> {
        val params = mutableMapOf<String, Any>("file_key" to fileKey)
        if (language != null) params["language"] = language
        if (model != null) params["model"] = model

        return mapOf("pipeline" to listOf(mapOf(
            "id" to stepId,
            "action" to "transcribe",
            "params" to params
        )))
    }

    /** Vision pipeline. */
    fun visionPipeline(
        prompt: String,
        fileKey: String = "image_file",
        json: Boolean = false,
        model: String? = null,
        stepId: String = "vision_step"
    ): Map<String, Any> {
        // The json flag is always included, even when false, unlike the nullable options.
        val params = mutableMapOf<String, Any>(
            "file_key" to fileKey,
            "prompt" to prompt,
            "json" to json
        )
        if (model != null) params["model"] = model

        return mapOf("pipeline" to listOf(mapOf(
            "id" to stepId,
            "action" to "vision",
            "params" to params
        )))
    }

    /** Image generation pipeline. */
    fun imagePipeline(
        prompt: String,
        size: String? = null,
        model: String? = null,
        stepId: String = "image_step"
    ): Map<String, Any> {
        val params = mutableMapOf<String, Any>("prompt" to prompt)
        // The size string is passed through as given, with no format check here.
        if (size != null) params["size"] = size
        if (model != null) params["model"] = model

        return mapOf("pipeline" to listOf(mapOf(
            "id" to stepId,
            "action" to "image",
            "params" to params
        )))
    }

    /** Text-to-speech pipeline. */
    fun speechPipeline(
        text: String,
        voice: String? = null,
        model: String? = null,
        speed: Float? = null,
        stepId: String = "speech_step"
    ): Map<String, Any> {
        val params = mutableMapOf<String, Any>("text" to text)
        if (voice != null) params["voice"] = voice
        if (model != null) params["model"] = model
        // Speed is added only when non-null and is not range-checked here.
        if (speed != null) params["speed"] = speed

        return mapOf("pipeline" to listOf(mapOf(
            "id" to stepId,
            "action" to "speech",
            "params" to params
        )))
    }
}
