/*
 * Checks, under Robolectric, the SDK jobs that need no reachable server: reading a deep link out
 * of an Intent, and keeping events in a local cache when they cannot be sent. Each test first
 * calls startWithoutServer, which clears the SDK state through TestSdk and points the SDK at a
 * port where nothing listens. The link helper wraps getLink's callback in TestSdk.result, which
 * runs the main looper until the callback delivers a value.
 */
package com.calnoro.smartlinks

import android.content.Intent
import android.net.Uri
import com.calnoro.smartlinks.TestSdk.await
import com.calnoro.smartlinks.TestSdk.context
import com.calnoro.smartlinks.TestSdk.result
import com.calnoro.smartlinks.models.PendingLinkData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs that work without a server: deep links from an intent, and the offline event cache. */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class OfflineJobsTest {

    private fun startWithoutServer() {
        TestSdk.reset()
        System.setProperty("smartlinks.baseUrl", TestSdk.closedServer)
        SmartLinksSdk.initialize("sl_test_offline_key_0001", context, debugMode = true)
    }

    /**
     * A null uri gives an Intent with no data. The callback may deliver null, and result still
     * returns it, since the value is boxed.
     */
    private fun link(uri: String?): PendingLinkData? = result("the link") { done ->
        SmartLinksAnalytics.getLink(Intent().apply { data = uri?.let(Uri::parse) }, done)
    }

    @Test
    fun deepLinkFromIntentGivesSlugPathAndParametersAndKeepsTheAttribution() {
        startWithoutServer()
        val data = link("https://smartlinks.live/l/demo-app/promo/42?ref=friend&_attribution_id=att-7")!!
        assertEquals("demo-app", data.appSlug)
        assertEquals("/promo/42", data.path)
        assertEquals(mapOf("ref" to "friend", "_attribution_id" to "att-7"), data.parameters)
        // _attribution_id stays in parameters and is also stored as the identity's attribution id.
        assertEquals("att-7", SmartLinksIdentity.getAttributionId())

        // With nothing after the slug, the path becomes "/".
        assertEquals("/", link("https://smartlinks.live/l/demo-app")!!.path)
        // A host other than smartlinks.live gives null, even with an /l/ path.
        assertNull(link("https://example.com/l/demo-app/promo"))
        assertNull(link("not a uri at all %%%"))
    }

    @Test
    fun eventsThatCannotBeDeliveredAreCachedInRoomUntilCleared() = runBlocking {
        startWithoutServer()
        // This clear ensures the count of 2 below counts only this test's events.
        SmartLinksSdk.clearCachedEvents()
        SmartLinksSdk.sendEvent("purchase", mapOf("amount" to 9.99), emptyMap(), context)
        SmartLinksAnalytics.sendEvent("level_up", mapOf("level" to 3), context)
        // Caching follows the failed send asynchronously, so the count is polled. Events sent
        // through SmartLinksSdk and through SmartLinksAnalytics end up in the same cache.
        await("two cached events") { runBlocking { SmartLinksSdk.getCachedEventCount() } == 2 }
        SmartLinksSdk.clearCachedEvents()
        assertEquals(0, SmartLinksSdk.getCachedEventCount())
    }
}
