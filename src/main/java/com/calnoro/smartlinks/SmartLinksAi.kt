package com.calnoro.smartlinks

import com.calnoro.smartlinks.ai.AiPipelines
import com.calnoro.smartlinks.managers.SDKInitializer
import com.calnoro.smartlinks.network.SmartLinksApiClient
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AI Pipeline namespace.
 *
 * For the most common tasks, use the 5 convenience methods below. They go through [runPipeline],
 * which requires the SDK to be initialized (checked via [SDKInitializer.checkInitialized]).
 *
 * For custom workflows, use [runPipeline] with a full instructions map (escape hatch).
 *
 * ```kotlin
 * SmartLinksAi.chat(messages = listOf(AiChatMessage("user", "What is a deep link?"))) { result -> ... }
 * SmartLinksAi.transcribe(file = audioFile, language = "en") { result -> ... }
 * SmartLinksAi.runPipeline(instructions = ..., files = ...) { result -> ... }
 * ```
 */
object SmartLinksAi {

    private val api = SmartLinksApiClient()

    /**
     * Run a custom AI pipeline (escape hatch). Prefer the convenience methods below for
     * chat, transcribe, vision, image, and speech. Requires initialize().
     * The callback is invoked on the main thread.
     */
    fun runPipeline(
        instructions: Map<String, Any?>,
        files: Map<String, File> = emptyMap(),
        callback: (Map<String, Any?>) -> Unit
    ) {
        // Checked before the coroutine starts, so an uninitialized SDK throws on the caller's
        // thread and the callback is never invoked.
        requireInitialized()
        // Each call gets its own scope that nothing keeps, so a running pipeline can't be
        // cancelled here and the callback still fires after the caller is gone.
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.processAiPipeline(instructions, files)
            withContext(Dispatchers.Main) { callback(result.orEmpty()) }
        }
    }

    /**
     * Chat completion. Builds a default chat pipeline. Requires initialize().
     */
    fun chat(
        messages: List<AiChatMessage>,
        systemPrompt: String? = null,
        json: Boolean = false,
        model: String? = null,
        callback: (Map<String, Any?>) -> Unit
    ) {
        // The pipeline takes plain maps, so each message becomes a map with "role" and "content"
        // keys.
        val messageMaps = messages.map { mapOf("role" to it.role, "content" to it.content) }
        val instructions = AiPipelines.chatPipeline(messageMaps, systemPrompt, json, model)
        runPipeline(instructions, emptyMap(), callback)
    }

    /**
     * Transcribe an audio file to text. Builds a default transcribe pipeline. Requires initialize().
     */
    fun transcribe(
        file: File,
        language: String? = null,
        fileKey: String = "audio_file",
        callback: (Map<String, Any?>) -> Unit
    ) {
        val instructions = AiPipelines.transcribePipeline(fileKey = fileKey, language = language)
        // The same fileKey names the file in the instructions and in the upload map; if they
        // differ, the pipeline can't find its file.
        runPipeline(instructions, mapOf(fileKey to file), callback)
    }

    /**
     * Analyze an image with a vision prompt. Builds a default vision pipeline. Requires initialize().
     */
    fun vision(
        file: File,
        prompt: String,
        json: Boolean = false,
        fileKey: String = "image_file",
        callback: (Map<String, Any?>) -> Unit
    ) {
        val instructions = AiPipelines.visionPipeline(prompt = prompt, fileKey = fileKey, json = json)
        runPipeline(instructions, mapOf(fileKey to file), callback)
    }

    /**
     * Generate an image from a prompt. Builds a default image pipeline. Requires initialize().
     */
    fun image(
        prompt: String,
        size: String? = null,
        callback: (Map<String, Any?>) -> Unit
    ) {
        val instructions = AiPipelines.imagePipeline(prompt = prompt, size = size)
        runPipeline(instructions, emptyMap(), callback)
    }

    /**
     * Generate speech audio from text (TTS). Builds a default speech pipeline. Requires initialize().
     */
    fun speech(
        text: String,
        voice: String? = null,
        callback: (Map<String, Any?>) -> Unit
    ) {
        val instructions = AiPipelines.speechPipeline(text = text, voice = voice)
        runPipeline(instructions, emptyMap(), callback)
    }

    private fun requireInitialized() {
        SDKInitializer.checkInitialized()
    }
}
