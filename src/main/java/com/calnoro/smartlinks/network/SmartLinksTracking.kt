/*
 * Attaches the tracking values from SmartLinksIdentity to outgoing requests: as HTTP headers, as
 * keys missing from a JSON body map, or as multipart form parts. Each helper changes and returns
 * the builder or map it was given, so calls can be chained. applyAiHeaders adds a user-ID header
 * on top of everything applyHeaders sets.
 */
package com.calnoro.smartlinks.network

import com.calnoro.smartlinks.SmartLinksIdentity
import okhttp3.MultipartBody
import okhttp3.Request

object SmartLinksTracking {

    fun applyHeaders(builder: Request.Builder): Request.Builder {
        // The api-key header is set only when an API key is configured; otherwise the request goes
        // out without it.
        SdkConstants.API_KEY?.let { builder.header("api-key", it) }

        // Each tracking value is sent under both the underscore and the hyphen spelling of its key
        SmartLinksIdentity.getTrackingData().forEach { (key, value) ->
            builder.header(key, value)
            builder.header(key.replace('_', '-'), value)
        }

        return builder
    }

    fun enrichJsonMap(body: MutableMap<String, Any?>): MutableMap<String, Any?> {
        // putIfAbsent lets keys the caller already put in the body win over tracking values of the
        // same name.
        SmartLinksIdentity.getTrackingData().forEach { (key, value) ->
            body.putIfAbsent(key, value)
        }
        return body
    }

    fun enrichFormBuilder(builder: MultipartBody.Builder): MultipartBody.Builder {
        SmartLinksIdentity.getTrackingData().forEach { (key, value) ->
            builder.addFormDataPart(key, value)
        }
        return builder
    }

    fun applyAiHeaders(builder: Request.Builder): Request.Builder {
        applyHeaders(builder)
        builder.header("X-User-ID", SmartLinksIdentity.requireAppUserId())
        return builder
    }
}
