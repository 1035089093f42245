/*
 * Tests the SDK's network work against SmartLinksStubServer, with TestSdk to reset or start the
 * SDK, to poll a condition with await and to collect a callback's value with result. Each test
 * runs public SDK calls and then checks either SdkConstants or what the server recorded: requests,
 * headers and events. The event test switches the base URL through the "smartlinks.baseUrl" system
 * property and restores it with pointSdkHere. It also drives Robolectric's ConnectivityManager
 * callbacks by hand to go offline, come back and hand over between networks.
 */
package com.calnoro.smartlinks

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import com.calnoro.smartlinks.TestSdk.await
import com.calnoro.smartlinks.TestSdk.result
import com.calnoro.smartlinks.TestSdk.server
import com.calnoro.smartlinks.bridge.SmartLinksBridgeApi
import com.calnoro.smartlinks.managers.NetworkConnectivityManager
import com.calnoro.smartlinks.network.SdkConstants
import com.google.android.gms.appset.AppSet
import com.google.gson.Gson
import java.io.File
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork

/** The core's network jobs, against the stand-in server. */
@Suppress("DEPRECATION", "UNCHECKED_CAST")
@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {

    /**
     * Counts the requests to /api/v2/app, which these tests treat as slug fetches.
     */
    private fun fetches() = server.requests.count { it.path == "/api/v2/app" }

    @Test
    fun initializeRefusesCallsBeforeItAndABlankKeyThenFetchesAndCachesTheSlugOnce() {
        TestSdk.reset()
        val context = TestSdk.context
        // Before initialize, both an event and an AI call throw IllegalStateException, and a blank
        // key like " " is refused with IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { SmartLinksSdk.sendEvent("early", emptyMap(), emptyMap(), context) }
        assertThrows(IllegalStateException::class.java) { SmartLinksAi.image("a cat") {} }
        assertThrows(IllegalArgumentException::class.java) { SmartLinksSdk.initialize(" ", context, false) }

        TestSdk.start()
        assertEquals(server.appSlug, SdkConstants.APP_SLUG)
        // 36 is the length of a UUID in text form: 32 hex digits and 4 hyphens.
        assertEquals(36, SmartLinksIdentity.requireAppUserId().length)
        // A second initialize with another key leaves the first key in place.
        SmartLinksSdk.initialize("sl_test_other_key_000002", context, false)
        assertEquals(server.apiKey, SdkConstants.API_KEY)

        // The next launch takes the cached slug without asking the server.
        val before = fetches()
        TestSdk.reset()
        // The count taken before the reset still matches afterwards, which shows the slug came
        // from the cache and not from the server.
        SmartLinksSdk.initialize(server.apiKey, context, false)
        assertEquals(server.appSlug, SdkConstants.APP_SLUG)
        assertEquals(before, fetches())
    }

    @Test
    fun anUnknownKeyGetsNoSlug() {
        TestSdk.reset()
        SmartLinksSdk.initialize("sl_test_unknown_key_0003", TestSdk.context, true)
        // The wait only confirms the request went out with the unknown key; the 200 ms sleep gives
        // the answer time to be handled before checking that no slug was set.
        await("the refused slug request") { server.requests.any { it.path == "/api/v2/app" && it.headers["api-key"] == "sl_test_unknown_key_0003" } }
        Thread.sleep(200)
        assertNull(SdkConstants.APP_SLUG)
    }

    @Test
    fun aLinkClickedBeforeInstallBecomesThePendingLinkOnFirstLaunch() {
        TestSdk.start()
        // The !! fails the test at once if the server gave no short link.
        val shortLink = result<String?>("a short link") { SmartLinksAnalytics.generateDynamicLink("/promo/42", mapOf("ref" to "friend"), true, it) }!!
        URL(shortLink).readText() // the click, from this machine's address, before the install

        TestSdk.reset() // the app starts; no deferred check has completed yet, so this is still the first launch
        // Initializing again after the reset runs the deferred-link check that matches the earlier
        // click.
        SmartLinksSdk.initialize(server.apiKey, TestSdk.context, true)
        await("the deferred link") { SmartLinksSdk.getPendingIntent() != null }
        // The pending intent's URI holds only the slug and path, while getLink below still returns
        // the ref parameter.
        assertEquals("https://smartlinks.live/l/demo-app/promo/42", SmartLinksSdk.getPendingIntent()!!.data.toString())

        val link = result("the link") { done -> SmartLinksAnalytics.getLink(null, done) }!!
        assertEquals(server.appSlug, link.appSlug)
        assertEquals("/promo/42", link.path)
        assertEquals(mapOf("ref" to "friend"), link.parameters)
        // A second getLink with no intent returns null, so the deferred link is handed over only
        // once.
        assertNull(result("no second link") { done -> SmartLinksAnalytics.getLink(null, done) })
        await("the install event") {
            // The install event reports deferred_link as the string "true".
            server.events.any { it["event_name"] == "app_installed" && (it["params"] as Map<String, Any?>)["deferred_link"] == "true" }
        }
    }

    @Test
    fun aDeferredLinkGivenAsAWholeUrlKeepsItsSlugAndPath() {
        TestSdk.reset()
        // The short code "whole" stands for a complete URL, and the test checks that the slug and
        // path are still taken out of it.
        server.addLink("whole", "https://smartlinks.live/l/demo-app/promo/43")
        URL("${server.url}/s/whole").readText()
        SmartLinksSdk.initialize(server.apiKey, TestSdk.context, true)
        await("the deferred link") { SmartLinksSdk.getPendingIntent() != null }
        val link = result("the link") { done -> SmartLinksAnalytics.getLink(null, done) }!!
        assertEquals(server.appSlug, link.appSlug)
        assertEquals("/promo/43", link.path)
    }

    @Test
    fun eventsAreDeliveredAndThoseCachedWhileTheServerIsDownAreSentLater() = runBlocking {
        val context = TestSdk.start()
        SmartLinksAnalytics.sendEvent("level_up", mapOf("level" to 3), context)
        await("the delivered event") {
            // A delivered event carries app_user_id inside its params.
            server.events.any { it["event_name"] == "level_up" && (it["params"] as Map<String, Any?>)["app_user_id"] == SmartLinksIdentity.getAppUserId() }
        }

        // Pointing the base URL at the closed server makes the send fail, so the event ends up in
        // the cache.
        System.setProperty("smartlinks.baseUrl", TestSdk.closedServer)
        // Clearing first makes the expected count exactly 1.
        SmartLinksSdk.clearCachedEvents()
        SmartLinksSdk.sendEvent("offline_purchase", mapOf("amount" to 5), emptyMap(), context)
        await("the cached event") { runBlocking { SmartLinksSdk.getCachedEventCount() } == 1 }

        SmartLinksSdk.trySendCachedEvents() // still down: kept, with one retry more
        // trySendCachedEvents returns before its coroutine is done, so the sleep lets the failed
        // attempt finish before the count is checked.
        Thread.sleep(300)
        assertEquals(1, SmartLinksSdk.getCachedEventCount())

        server.pointSdkHere()
        SmartLinksSdk.trySendCachedEvents()
        await("the batch") { runBlocking { SmartLinksSdk.getCachedEventCount() } == 0 }
        // Events sent in a batch are recorded under "eventName", while a single event is recorded
        // under "event_name".
        assertTrue(server.events.any { it["eventName"] == "offline_purchase" })

        // Offline: cached without trying; back online: the cache is sent.
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val active = manager.activeNetwork!!
        // single() requires that the SDK registered exactly one network callback, the one that
        // sends the cache on reconnection.
        val watcher = shadowOf(manager).networkCallbacks.single()
        watcher.onLost(active)
        // Removing the network's capabilities makes the SDK's connection check read offline, so
        // the next event is cached without a send attempt.
        shadowOf(manager).setNetworkCapabilities(active, null)
        SmartLinksSdk.sendEvent("offline_share", emptyMap(), emptyMap(), context)
        await("the event cached offline") { runBlocking { SmartLinksSdk.getCachedEventCount() } == 1 }
        // Reporting the network as available again starts the send of the cache.
        watcher.onAvailable(active)
        await("the cache sent on reconnection") { server.events.any { it["eventName"] == "offline_share" } }

        // A handover: the new network comes up before the old one is lost, and the state stays connected.
        val handover = NetworkConnectivityManager(context).apply { startMonitoring {} }
        // The new manager's callback is the one that isn't the SDK's watcher.
        val callback = shadowOf(manager).networkCallbacks.single { it !== watcher }
        callback.onAvailable(active)
        callback.onAvailable(ShadowNetwork.newInstance(2))
        // After network 2 comes up, losing network 1 still leaves one network, so the state has to
        // stay connected.
        callback.onLost(active)
        assertTrue(handover.isConnected.value)
        handover.stopMonitoring()
    }

    @Test
    fun dynamicLinksAreShortFromTheServerLongLocallyAndNoneWithoutASlug() {
        TestSdk.start()
        val short = result<String?>("the short link") { SmartLinksAnalytics.generateDynamicLink("invite", mapOf("from" to "ann"), true, it) }
        // With short set to true the server builds the link, and it starts with the server's /s/
        // path.
        assertTrue(short!!.startsWith("${server.url}/s/"))
        val long = result<String?>("the long link") { SmartLinksAnalytics.generateDynamicLink("invite", mapOf("from" to "ann b"), false, it) }
        // The long link is built locally from the slug and path, and the space in "ann b" is
        // encoded as %20.
        assertEquals("${server.url}/l/demo-app/invite?from=ann%20b", long)

        SdkConstants.APP_SLUG = null
        // Without a slug no link is made, even when a short one is asked for.
        assertNull(result<String?>("no link") { SmartLinksSdk.generateDynamicLink("invite", null, true, it) })
    }

    @Test
    fun identityAndAttributionTravelAsTrackingHeadersAndFields() {
        val context = TestSdk.start()
        // An id like "too-short" is refused, while the random UUID below is accepted.
        assertThrows(IllegalArgumentException::class.java) { SmartLinksIdentity.setAppUserId("too-short") }
        val appSetId = result<String>("the App Set ID") { done -> AppSet.getClient(context).appSetIdInfo.addOnSuccessListener { done(it.id) } }
        // The App Set ID replaces the generated id in the background, so the test waits for it.
        await("the App Set ID in place of the generated one") { SdkConstants.APP_USER_ID == appSetId }
        val id = UUID.randomUUID().toString()
        SmartLinksIdentity.setAppUserId(id)
        assertEquals(id, SmartLinksIdentity.ensureAppUserId(context))
        // The attribution id is taken from the link's _attribution_id query parameter.
        result<Any?>("the link") { done -> SmartLinksAnalytics.getLink(Intent(Intent.ACTION_VIEW, Uri.parse("https://smartlinks.live/l/demo-app/x?_attribution_id=att-9")), done) }
        assertEquals(mapOf("app_user_id" to id, "attribution_id" to "att-9"), SmartLinksAnalytics.getTrackingData())

        result<Any?>("the answer") { SmartLinksAnalytics.validatePromoCode("ANY", it) }
        val headers = server.lastRequest("/api/v2/promo-codes/validate")!!.headers
        assertEquals(server.apiKey, headers["api-key"])
        // The user id is sent under both a hyphenated and an underscored header name.
        assertEquals(id, headers["app-user-id"])
        assertEquals(id, headers["app_user_id"])
        assertEquals("att-9", headers["attribution-id"])
    }

    @Test
    fun promoCodesAreRefusedUntilKnownAndARedeemedOneIsActive() {
        TestSdk.start()
        // An unknown code is refused, and both calls hand back null.
        assertNull(result("the refusal") { SmartLinksAnalytics.validatePromoCode("WELCOME30", it) })
        assertNull(result("the refusal") { SmartLinksAnalytics.redeemPromoCode("WELCOME30", it) })
        assertFalse(SmartLinksAnalytics.isPromoActive())

        server.addPromoCode("WELCOME30", 30)
        // Once the server knows the code, validation reports valid and redemption returns an
        // expiration date.
        assertEquals(true, result("validation") { SmartLinksAnalytics.validatePromoCode("WELCOME30", it) }!!["valid"])
        assertNotNull(result("redemption") { SmartLinksAnalytics.redeemPromoCode("WELCOME30", it) }!!["expiration_date"])
        assertTrue(SmartLinksAnalytics.isPromoActive())
    }

    @Test
    fun purchasesAreUnpaidUnlessMarkedAndAppleIsUnsupported() {
        TestSdk.start()
        // A token the server has not marked as paid verifies as not valid.
        assertEquals(false, result("verification") { SmartLinksAnalytics.verifyGooglePurchase("pro", "token-1", it) }!!["valid"])
        server.markPaid("token-2")
        assertEquals(true, result("verification") { SmartLinksAnalytics.verifyGooglePurchase("pro", "token-2", it) }!!["valid"])
        val apple = result("apple") { SmartLinksAnalytics.verifyApplePurchase("receipt", it) }!!
        assertEquals(false, apple["valid"])
        // Apple verification on Android still returns a map, with valid false and an error text,
        // not null.
        assertEquals("Apple IAP verification is not supported on Android", apple["error"])
    }

    @Test
    fun aiPipelinesSendInstructionsAndFiles() {
        TestSdk.start()
        val chat = result("chat") { SmartLinksAi.chat(listOf(AiChatMessage("user", "What is a deep link?")), callback = it) }
        // The answer holds results keyed by step id, and the chat step's text echoes the role and
        // content back.
        assertEquals("Echo: user: What is a deep link?", (chat["results"] as Map<String, Map<String, Any?>>)["chat_step"]!!["text"])

        // The file holds 1234 zero bytes, so the transcript can be checked by its name and size.
        val audio = File.createTempFile("clip", ".mp3").apply { writeBytes(ByteArray(1234)) }
        val transcript = result("transcription") { SmartLinksAi.transcribe(audio, language = "en", callback = it) }
        assertEquals("Transcript of ${audio.name} (1234 bytes)", (transcript["results"] as Map<String, Map<String, Any?>>)["transcribe_step"]!!["text"])
    }

    @Test
    fun theBridgeDeliversEachCallAsJson() {
        TestSdk.start()
        val gson = Gson()
        // Bridge calls return JSON strings, so this one is parsed into a Map to read the token.
        val auth = gson.fromJson(result<String?>("sign-in") { SmartLinksBridgeApi.socialAuthGoogle("google-access-token", null, it) }, Map::class.java)
        val token = auth["token"] as String
        val created = result<String?>("the post") { SmartLinksBridgeApi.createPost("11", "Hello", "From the bridge", token, it) }
        assertTrue(created!!.contains("\"title\":\"Hello\""))
        val posts = result<String?>("the posts") { SmartLinksBridgeApi.getPosts(11, token, it) }
        assertTrue(posts!!.contains("From the bridge"))
        // A post with a bad token gives null rather than throwing.
        assertNull(result<String?>("a refused post") { SmartLinksBridgeApi.createPost("11", "No", "Not signed in", "bad-token", it) })
        // The pipeline holds one image step whose prompt must come back in the answer.
        val ai = result<String?>("the AI answer") { SmartLinksBridgeApi.processAi("""{"pipeline":[{"id":"s","action":"image","params":{"prompt":"a cat"}}]}""", emptyMap(), it) }
        assertTrue(ai!!.contains("a cat"))
    }

    @Test
    fun thePublicIpIsTheLookupsAnswer() = runBlocking {
        TestSdk.start()
        // The expected address is what the lookup returns in this test setup.
        assertEquals("127.0.0.1", SmartLinksSdk.getPublicIpAddress())
    }
}
