/*
 * Parses JSON instructions into a map, turns the given file paths into File objects, runs the AI
 * pipeline on IO, and passes its JSON result to the callback on Main; any exception instead yields
 * null.
 */
package com.calnoro.smartlinks.bridge

import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend fun processAiAndSend(
    instructionsJson: String,
    files: Map<String, String>,
    callback: (String?) -> Unit
) =
    withContext(Dispatchers.IO) {
        try {
            // TypeToken keeps the generic map type that Gson needs at runtime.
            val type = object : TypeToken<Map<String, Any>>() {}.type
            val instructions: Map<String, Any> = SmartLinksBridgeApi.gson.fromJson(instructionsJson, type)

            val fileMap = files.mapValues { File(it.value) }
            val response = SmartLinksBridgeApi.api.processAiPipeline(instructions, fileMap)
            val json = response?.let { SmartLinksBridgeApi.gson.toJson(it) }

            withContext(Dispatchers.Main) { callback(json) }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) { callback(null) }
        }
    }
