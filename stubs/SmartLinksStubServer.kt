/*
 * STAND-IN: a small replacement for the SmartLinks server, which can't be had here. Tests and the
 * example start it in-process on 127.0.0.1 and point the SDK at it (pointSdkHere). It serves the
 * routes that SmartLinksApiClient and SmartLinksNetworkServiceImpl call, on an in-memory state
 * seeded from smartlinks-stub-seed.json, plus the public-IP lookup (the caller's address) and the
 * short links it issues. Within it, three services are plain stand-ins: Google purchase
 * verification (billing) answers unpaid unless a test marks a token paid; social sign-in gives any
 * non-blank access token a session; and each AI pipeline step's result is computed from its
 * instructions and files. It holds no promo codes: only a test's own call adds one.
 */
package com.calnoro.smartlinks.stubs

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class SmartLinksStubServer private constructor() {

    /** One request as the server saw it; header names are lower case. */
    data class Recorded(val method: String, val path: String, val headers: Map<String, String>)

    /** A multipart field: text, or a file's name and bytes. */
    class Part(val fileName: String?, val bytes: ByteArray) {
        val text: String get() = String(bytes)
    }

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    private val seed: Map<String, Any?> = javaClass.getResourceAsStream("/smartlinks-stub-seed.json")!!
        .bufferedReader().readText().replace("{base}", url)
        .let { gson.fromJson(it, object : TypeToken<Map<String, Any?>>() {}.type) }

    private fun seedList(key: String): MutableList<MutableMap<String, Any?>> =
        @Suppress("UNCHECKED_CAST")
        (seed[key] as List<Map<String, Any?>>).map { it.toMutableMap() }.toMutableList()

    @Suppress("UNCHECKED_CAST")
    val app = seed["app"] as Map<String, Any?>
    val apiKey = app["api_key"] as String
    val appSlug = app["slug"] as String

    val requests = CopyOnWriteArrayList<Recorded>()
    val events = CopyOnWriteArrayList<Map<String, Any?>>()
    val feedback = CopyOnWriteArrayList<Map<String, Any?>>()
    val devices = CopyOnWriteArrayList<Map<String, Any?>>()
    /** "ads/1/impression", "notification-ads/50/click" … → how often the SDK reported it. */
    val adStats = mutableMapOf<String, Int>()
    private val apps = seedList("apps")
    private val communities = seedList("communities")
    private val posts = seedList("posts")
    private val blogs = seedList("blogs")
    private val ads = seedList("ads")
    private val notificationAds = seedList("notification_ads")
    private val comments = mutableListOf<MutableMap<String, Any?>>()
    private val likes = mutableMapOf<String, MutableSet<String>>()
    private val links = mutableMapOf<String, Map<String, Any?>>()
    private val clicks = mutableListOf<Pair<String, String>>()
    private val promoCodes = mutableMapOf<String, Long>()
    private val paidTokens = mutableSetOf<String>()
    private val sessions = mutableSetOf<String>()

    /** A test's own call: a promo code that grants [days] days. */
    fun addPromoCode(code: String, days: Long) = synchronized(this) { promoCodes[code] = days }

    /** A test's own call: a short link [code] whose target is the whole link [url]. */
    fun addLink(code: String, url: String) = synchronized(this) { links[code] = mapOf("url" to url, "parameters" to emptyMap<String, Any?>()) }

    /** A test's own call: the purchase with this token counts as paid. */
    fun markPaid(token: String) = synchronized(this) { paidTokens += token }

    fun lastRequest(path: String): Recorded? = requests.lastOrNull { it.path == path }

    /** Points the SDK's server and public-IP settings at this server. */
    fun pointSdkHere(): SmartLinksStubServer = apply {
        System.setProperty("smartlinks.baseUrl", url)
        System.setProperty("smartlinks.publicIpUrl", "$url/ip")
    }

    fun stop() = http.stop(0)

    private class Reply(val status: Int, val body: Any?)

    private fun ok(body: Any?) = Reply(200, body)
    private fun fail(status: Int, error: String) = Reply(status, mapOf("success" to false, "error" to error))

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        requests += Recorded(ex.requestMethod, path, ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() })
        val reply = try {
            synchronized(this) { route(ex, ex.requestMethod + " " + path) }
        } catch (e: Exception) {
            fail(400, "Bad request: ${e.message}")
        }
        val bytes = when (val body = reply.body) {
            is ByteArray -> body
            is String -> body.toByteArray()
            else -> gson.toJson(body).toByteArray()
        }
        ex.responseHeaders.add("Content-Type", if (reply.body is ByteArray) "image/png" else "application/json")
        ex.sendResponseHeaders(reply.status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, call: String): Reply {
        val query = query(ex)
        val caller = ex.remoteAddress.address.hostAddress
        when {
            call == "GET /ip" -> return ok(caller)
            call == "GET /placeholder.png" -> return ok(javaClass.getResourceAsStream("/placeholder.png")!!.readBytes())
            call.startsWith("GET /s/") -> {
                val code = call.removePrefix("GET /s/")
                val link = links[code] ?: return fail(404, "No such link")
                clicks += caller to code
                return ok(mapOf("url" to link["url"]))
            }
        }
        val key = ex.requestHeaders.getFirst("api-key")
        if (key != apiKey) return fail(401, "Unknown API key")
        val bearer = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val signedIn = bearer != null && bearer in sessions
        val id = Regex("/(\\d+)/").find(call)?.groupValues?.get(1)
        return when {
            call == "GET /api/v2/app" -> ok(mapOf("app_slug" to appSlug))
            call == "POST /api/v2/events" -> { events += json(ex); ok(mapOf("success" to true)) }
            call == "POST /api/v2/events/batch" -> {
                @Suppress("UNCHECKED_CAST")
                val batch = json(ex)["events"] as List<Map<String, Any?>>
                events += batch
                ok(mapOf("success" to true, "stored" to batch.size))
            }
            call == "POST /api/v2/links/create" -> {
                val body = json(ex)
                val route = body["route"].toString().trimStart('/')
                @Suppress("UNCHECKED_CAST")
                val params = body["params"] as? Map<String, Any?> ?: emptyMap()
                val code = UUID.randomUUID().toString().take(8)
                links[code] = mapOf("url" to "$appSlug/$route", "parameters" to params)
                ok(mapOf("short_url" to "$url/s/$code"))
            }
            call == "POST /api/v2/deferred-links" -> deferredMatch(json(ex), caller)
            call == "POST /api/v2/promo-codes/validate" -> {
                val code = json(ex)["code"]
                val days = promoCodes[code] ?: return fail(404, "Unknown promo code")
                ok(mapOf("valid" to true, "code" to code, "duration_days" to days))
            }
            call == "POST /api/v2/promo-codes/redeem" -> {
                val code = json(ex)["code"]
                val days = promoCodes[code] ?: return fail(404, "Unknown promo code")
                ok(mapOf("success" to true, "expiration_date" to Instant.now().plus(days, ChronoUnit.DAYS).toString()))
            }
            call == "POST /api/v2/verify/google" -> {
                val body = json(ex)
                ok(mapOf("valid" to (body["token"] in paidTokens), "product_id" to body["product_id"]))
            }
            call == "GET /api/v1/apps" -> ok(mapOf("data" to apps))
            call == "POST /api/v1/feedback" -> {
                val parts = multipart(ex)
                val content = parts["content"]?.text
                if (content.isNullOrBlank()) return fail(422, "content is required")
                val file = parts["attachment"]
                feedback += mapOf(
                    "content" to content, "name" to parts["name"]?.text, "email" to parts["email"]?.text,
                    "is_premium" to parts["is_premium"]?.text, "attachment_name" to file?.fileName,
                    "attachment_size" to file?.bytes?.size,
                )
                ok(mapOf("success" to true))
            }
            call == "GET /api/v1/ads/fetch" -> ok(mapOf("data" to ads.filter { query["type"] == null || it["type"] == query["type"] }))
            call.matches(Regex("POST /api/v1/(notification-)?ads/\\d+/(impression|click)")) -> {
                val kind = call.substringAfter("/api/v1/")
                val known = (if (kind.startsWith("notification")) notificationAds else ads).any { number(it["id"]) == id }
                if (!known) return fail(404, "No such ad")
                adStats[kind] = (adStats[kind] ?: 0) + 1
                ok(mapOf("success" to true))
            }
            call == "GET /api/v1/communities" -> ok(mapOf("data" to communities))
            call == "GET /api/v1/community" ->
                if (query["api_key"] == apiKey) ok(communities.first()) else fail(404, "No community for this key")
            call == "GET /api/v1/posts" -> ok(mapOf("data" to posts.filter { number(it["community_id"]) == query["community_id"] }.map { withLikes(it, bearer) }))
            call == "POST /api/v1/posts" -> {
                if (!signedIn) return fail(401, "Sign in first")
                val body = json(ex)
                if (communities.none { number(it["id"]) == body["community_id"].toString() }) return fail(404, "No such community")
                val post = mutableMapOf<String, Any?>("id" to 100 + posts.size, "community_id" to body["community_id"].toString().toInt(),
                    "title" to body["title"], "content" to body["content"])
                posts += post
                ok(post)
            }
            call.matches(Regex("POST /api/v1/(posts|comments)/\\d+/like")) -> {
                if (!signedIn) return fail(401, "Sign in first")
                val target = call.substringAfter("/api/v1/").substringBefore("/like")
                val who = likes.getOrPut(target) { mutableSetOf() }
                val liked = if (bearer!! in who) { who -= bearer; false } else { who += bearer; true }
                ok(mapOf("liked" to liked, "likes_count" to who.size))
            }
            call == "GET /api/v1/comments" -> ok(mapOf("data" to comments.filter { it["post_id"] == query["post_id"] }))
            call == "POST /api/v1/comments" -> {
                if (!signedIn) return fail(401, "Sign in first")
                val body = json(ex)
                val comment = mutableMapOf("id" to comments.size + 1, "post_id" to body["post_id"], "content" to body["content"], "parent_id" to body["parent_id"])
                comments += comment
                ok(comment)
            }
            call.startsWith("POST /api/v1/social-auth/") -> {
                val token = json(ex)["access_token"]?.toString()
                if (token.isNullOrBlank()) return fail(401, "Missing access token")
                val session = UUID.randomUUID().toString()
                sessions += session
                ok(mapOf("token" to session, "provider" to call.substringAfterLast('/')))
            }
            call == "GET /api/v1/blogs" -> {
                val page = query["page"]?.toIntOrNull() ?: 1
                ok(mapOf("data" to blogs.drop((page - 1) * 10).take(10), "page" to page))
            }
            call == "GET /api/v1/blogs/search" -> {
                val q = query["q"].orEmpty().lowercase()
                ok(mapOf("data" to blogs.filter { "${it["title"]} ${it["content"]}".lowercase().contains(q) }))
            }
            call.startsWith("GET /api/v1/blog-posts/") ->
                blogs.firstOrNull { it["slug"] == call.substringAfterLast('/') }?.let { ok(it) } ?: fail(404, "No such post")
            call == "GET /api/v1/notification-ads/active" ->
                notificationAds.firstOrNull { (query["app_id"] == null || number(it["app_id"]) == query["app_id"]) && (it["is_debug"] != true || query["is_debug"] == "true") }
                    ?.let { ok(it) } ?: fail(404, "No active notification ad")
            call == "POST /api/v1/devices/register" -> {
                val body = json(ex)
                if (body["fcm_token"]?.toString().isNullOrBlank()) return fail(422, "fcm_token is required")
                devices += body
                ok(mapOf("success" to true, "device_id" to devices.size))
            }
            call == "POST /api/v1/ai/process" -> aiProcess(ex)
            else -> fail(404, "No route for $call")
        }
    }

    /** Matches a recorded click whose fingerprint (caller IP, app bundle id, platform) is the SDK's. */
    private fun deferredMatch(body: Map<String, Any?>, caller: String): Reply {
        @Suppress("UNCHECKED_CAST")
        val device = body["device_info"] as? Map<String, Any?> ?: emptyMap()
        val click = clicks.lastOrNull { (ip, _) ->
            fingerprint("$ip|${device["app_bundle_id"]}|${device["platform"]}") == body["fingerprint"]
        } ?: return fail(404, "No deferred link for $caller")
        clicks -= click
        val link = links.getValue(click.second)
        return ok(mapOf(
            "has_deferred_link" to true, "url" to link["url"], "parameters" to link["parameters"],
            "utmParams" to mapOf("utm_source" to "smartlinks", "utm_medium" to "deferred"),
        ))
    }

    private fun aiProcess(ex: HttpExchange): Reply {
        if (ex.requestHeaders.getFirst("X-User-ID").isNullOrBlank()) return fail(401, "X-User-ID is required")
        val parts = multipart(ex)
        @Suppress("UNCHECKED_CAST")
        val steps = gson.fromJson(parts.getValue("instructions").text, Map::class.java)["pipeline"] as List<Map<String, Any?>>
        val results = steps.associate { step ->
            @Suppress("UNCHECKED_CAST")
            val params = step["params"] as Map<String, Any?>
            val file = params["file_key"]?.let { parts[it] ?: return fail(422, "Missing file $it") }
            val result: Map<String, Any?> = when (step["action"]) {
                "chat" -> mapOf("text" to "Echo: ${params["prompt_template"]}")
                "transcribe" -> mapOf("text" to "Transcript of ${file!!.fileName} (${file.bytes.size} bytes)", "language" to params["language"])
                "vision" -> mapOf("text" to "${params["prompt"]}: ${file!!.fileName}, ${file.bytes.size} bytes")
                "image" -> mapOf("image_url" to "$url/placeholder.png", "prompt" to params["prompt"], "size" to (params["size"] ?: "1024x1024"))
                "speech" -> mapOf("characters" to params["text"].toString().length, "voice" to (params["voice"] ?: "default"))
                else -> return fail(422, "Unknown action ${step["action"]}")
            }
            step["id"].toString() to result
        }
        return ok(mapOf("success" to true, "results" to results))
    }

    private fun withLikes(post: Map<String, Any?>, bearer: String?): Map<String, Any?> {
        val who = likes["posts/${number(post["id"])}"].orEmpty()
        return post + mapOf("likes_count" to who.size, "liked" to (bearer in who))
    }

    private fun json(ex: HttpExchange): Map<String, Any?> =
        gson.fromJson(ex.requestBody.bufferedReader().readText(), object : TypeToken<Map<String, Any?>>() {}.type)

    private fun multipart(ex: HttpExchange): Map<String, Part> {
        val boundary = ex.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val parts = mutableMapOf<String, Part>()
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("name=\"([^\"]*)\"").find(disposition)!!.groupValues[1]
                val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                parts[name] = Part(fileName, part.body.readByteArray())
            }
        }
        return parts
    }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    /** Gson reads JSON numbers as Double: 10.0 → "10". */
    private fun number(value: Any?): String? = (value as? Number)?.toLong()?.toString() ?: value?.toString()

    private fun fingerprint(data: String): String =
        MessageDigest.getInstance("SHA-256").digest(data.toByteArray()).joinToString("") { "%02x".format(it) }.take(32)

    companion object {
        /** Starts a new server on a free port of 127.0.0.1. */
        fun start(): SmartLinksStubServer = SmartLinksStubServer().apply {
            http.createContext("/") { handle(it) }
            http.start()
        }
    }
}
