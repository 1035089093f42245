/*
 * Exposes the SmartLinks client calls as callback methods that hand back JSON text. Each method
 * checks SDK initialization on the caller's thread, then launches a coroutine on the IO dispatcher
 * and calls the matching method on the shared api client. Any non-null result is serialized with
 * the shared Gson instance, and the callback is invoked on the Main dispatcher. A null result
 * reaches the callback as null. verifyApplePurchase answers at once without a coroutine, and
 * processAi passes its callback on to processAiAndSend instead of switching threads itself.
 */
package com.calnoro.smartlinks.bridge

import com.calnoro.smartlinks.managers.SDKInitializer
import com.calnoro.smartlinks.network.SmartLinksApiClient
import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * As a Kotlin object this is a process-wide singleton, so the client and serializer below are
 * created once, on first access, and shared by every call.
 */
object SmartLinksBridgeApi {
    /**
     * Internal rather than private, so it is visible to the rest of the module; every bridge
     * method goes through this single client instance.
     */
    internal val api = SmartLinksApiClient()
    /**
     * One Gson instance serializes every result; Gson holds no per-call state, so reusing it
     * across concurrent coroutines is the usual pattern.
     */
    internal val gson = Gson()

    /**
     * Runs before any coroutine is launched, so whatever checkInitialized does when the SDK is not
     * ready happens synchronously on the caller's thread, before any request is started.
     */
    private fun requireReady() {
        SDKInitializer.checkInitialized()
    }

    /**
     * Template for most methods below: a fresh CoroutineScope per call means nothing here cancels
     * or tracks the request once it is launched.
     */
    fun fetchApps(callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.fetchApps()
            // A null from the client skips serialization, so the callback receives null rather
            // than the JSON text "null".
            val json = result?.let { gson.toJson(it) }
            // Switching to Main means the callback runs on the main thread, not the IO worker, so
            // UI code can be touched inside it.
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    fun submitFeedback(
        content: String,
        platform: String,
        version: String,
        name: String?,
        email: String?,
        isPremium: Boolean,
        attachmentPath: String?,
        callback: (String?) -> Unit
    ) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            // A null attachmentPath sends no file; a non-null path is wrapped in File as given,
            // with no existence check here.
            val result = api.submitFeedback(content, platform, version, name, email, isPremium, attachmentPath?.let { File(it) })
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * A null type is passed straight through to the client, which decides how an absent filter is
     * handled.
     */
    fun fetchAds(type: String?, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.fetchAds(type)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * Impression and click tracking take the numeric ad id. The notification-ad variants further
     * down call separate client methods with the same shape.
     */
    fun trackAdImpression(adId: Int, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.trackAdImpression(adId)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    fun trackAdClick(adId: Int, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.trackAdClick(adId)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * Differs from the other async methods: it neither serializes a result nor switches to Main
     * here. The raw callback goes to processAiAndSend, so which thread invokes it depends on that
     * function.
     */
    fun processAi(instructionsJson: String, files: Map<String, String>, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            // processAiAndSend is called from inside the IO coroutine, so it starts on an IO
            // thread with the instructions JSON and the files map unchanged.
            processAiAndSend(instructionsJson, files, callback)
        }
    }

    /**
     * Validation and redemption share the same flow and differ only in the client method called.
     */
    fun validatePromoCode(code: String, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.validatePromoCode(code)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    fun redeemPromoCode(code: String, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.redeemPromoCode(code)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * The product id and purchase token are forwarded as given; the callback receives the server's
     * verification result as JSON, or null.
     */
    fun verifyGooglePurchase(productId: String, token: String, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.verifyGooglePurchase(productId, token)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * receiptData is ignored. The callback runs synchronously on the caller's thread, before this
     * method returns, unlike the coroutine-based methods.
     */
    fun verifyApplePurchase(receiptData: String, callback: (String?) -> Unit) {
        requireReady()
        // Produces JSON such as {"valid":false,"error":"Apple IAP verification is not supported on
        // Android"}, so callers can parse it like a verification result.
        callback(gson.toJson(mapOf(
            "valid" to false,
            "error" to "Apple IAP verification is not supported on Android"
        )))
    }

    fun getCommunities(callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.getCommunities()
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * authToken is nullable here, so posts can be requested without a token. togglePostLike and
     * createPost require one.
     */
    fun getPosts(communityId: Int, authToken: String?, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.getPosts(communityId, authToken)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    fun socialAuthGoogle(accessToken: String, project: String?, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            // Google sign-in goes through the generic socialAuth with the provider fixed to
            // "google". Apple uses the dedicated socialAuthApple below.
            val result = api.socialAuth("google", accessToken, project)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * page and search are forwarded unchanged; a null search is passed through as null.
     */
    fun getBlogs(page: Int, search: String?, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.getBlogs(page, search)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    fun getBlogPost(slug: String, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.getBlogPost(slug)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    fun getCommunity(callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.getCommunity()
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * Toggle semantics: the same call both likes and unlikes, so calling it twice leaves the like
     * state as the server last computed it.
     */
    fun togglePostLike(postId: Int, authToken: String, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.togglePostLike(postId, authToken)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * communityId is a String here, while getPosts takes an Int; the two are passed to different
     * client methods.
     */
    fun createPost(communityId: String, title: String, content: String, authToken: String, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.createPost(communityId, title, content, authToken)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    fun socialAuthApple(accessToken: String, project: String?, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.socialAuthApple(accessToken, project)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * Post and comment ids are Strings in the comment methods, unlike the Int post id used by
     * togglePostLike.
     */
    fun getComments(postId: String, authToken: String?, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.getComments(postId, authToken)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * A null parentId is forwarded as is; the client receives it alongside the post id, content
     * and token.
     */
    fun createComment(postId: String, content: String, authToken: String, parentId: String?, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.createComment(postId, content, authToken, parentId)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    fun toggleCommentLike(commentId: String, authToken: String, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.toggleCommentLike(commentId, authToken)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * appId and language may be null, and isDebug is passed through, so the client receives
     * exactly what the caller supplied.
     */
    fun fetchActiveNotificationAd(appId: Int?, language: String?, isDebug: Boolean, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.fetchActiveNotificationAd(appId, language, isDebug)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * Only fcmToken is required; the other device fields are nullable and forwarded unchanged.
     */
    fun registerDevice(fcmToken: String, platform: String?, deviceType: String?, appVersion: String?, language: String?, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.registerDevice(fcmToken, platform, deviceType, appVersion, language)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * Same flow as trackAdImpression, but routed to the client's notification-ad tracking method.
     */
    fun trackNotificationAdImpression(adId: Int, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.trackNotificationAdImpression(adId)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }

    /**
     * Mirrors trackAdClick for notification ads; the callback receives the serialized client
     * result on Main, or null.
     */
    fun trackNotificationAdClick(adId: Int, callback: (String?) -> Unit) {
        requireReady()
        CoroutineScope(Dispatchers.IO).launch {
            val result = api.trackNotificationAdClick(adId)
            val json = result?.let { gson.toJson(it) }
            withContext(Dispatchers.Main) {
                callback(json)
            }
        }
    }
}
