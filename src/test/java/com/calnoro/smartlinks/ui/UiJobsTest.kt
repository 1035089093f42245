package com.calnoro.smartlinks.ui

import android.accounts.AccountManager
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.material3.Text
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.calnoro.smartlinks.SmartLinks
import com.calnoro.smartlinks.SmartLinksBlogs
import com.calnoro.smartlinks.SmartLinksCommunity
import com.calnoro.smartlinks.TestSdk
import com.calnoro.smartlinks.TestSdk.server
import com.calnoro.smartlinks.stubs.ShadowGoogleAuthUtil
import com.calnoro.smartlinks.stubs.ShadowGoogleSignIn
import com.calnoro.smartlinks.ui.apps.AppsListActivity
import com.calnoro.smartlinks.ui.blogs.BlogActivity
import com.calnoro.smartlinks.ui.community.CommunityActivity
import com.calnoro.smartlinks.ui.feedback.FeedbackActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The UI's screens, ads and customization, opened the way a host app opens them. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGoogleSignIn::class, ShadowGoogleAuthUtil::class])
class UiJobsTest {
    /**
     * The rule is empty, so it launches no activity; it finds Compose content in the activities
     * the tests launch themselves.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The resulting AppCompatActivity serves only as the caller; its shadow captures the Intents
     * the SDK starts from it.
     */
    private fun host(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /** Launches the activity that [open] started from a host activity. */
    private inline fun <reified A : Activity> opened(open: (Activity) -> Unit): ActivityScenario<A> {
        val host = host()
        open(host)
        // Robolectric records the started Intent without launching it, so the test launches it
        // below.
        val intent = shadowOf(host).nextStartedActivity
        // The test fails here if the SDK opened a screen other than A.
        assertEquals(A::class.java.name, intent.component!!.className)
        return ActivityScenario.launch(intent)
    }

    /**
     * The result is true once at least one node carries exactly this text. Unlike assertExists, it
     * never throws, so it can be polled.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitForText(text: String) = TestSdk.await(text) { shows(text) }

    /**
     * Pops the next started Intent and returns its data only for an ACTION_VIEW. It gives null
     * when nothing was started or when the action was a different one.
     */
    private fun viewIntentFrom(activity: Activity): String? = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun feedbackRefusesAWrongAttachmentThenSubmitsAndCloses() {
        TestSdk.reset()
        // After reset the API key is null, so opening feedback must throw IllegalStateException.
        assertThrows(IllegalStateException::class.java) { SmartLinks.openFeedback(host()) }
        TestSdk.start()
        opened<FeedbackActivity> { SmartLinks.openFeedback(it) }.use { scenario ->
            fun attach(file: File) {
                // Tapping the attach button makes the screen start a picker for a result.
                // Scrolling first brings the button on screen.
                compose.onNodeWithText("Attach file (JPG, PNG, PDF, TXT — max 10 MB)").performScrollTo().performClick()
                scenario.onActivity {
                    // Requests are popped until a GET_CONTENT one turns up. The sequence ends at
                    // the first null, and first throws if no picker request is left.
                    val request = generateSequence { shadowOf(it).nextStartedActivityForResult }.first { r -> r.intent.action == Intent.ACTION_GET_CONTENT }
                    shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                }
            }
            val dir = TestSdk.context.filesDir
            // An .exe is not among the allowed types, so the screen shows the allowed-types error.
            attach(File(dir, "setup.exe").apply { writeText("MZ") })
            waitForText("Allowed types: JPG, PNG, PDF, TXT")
            // A .txt is accepted: it gets a remove button and the error line disappears.
            attach(File(dir, "steps.txt").apply { writeText("1. open 2. crash") })
            compose.onNodeWithContentDescription("Remove attachment").assertExists()
            compose.onNodeWithText("Allowed types: JPG, PNG, PDF, TXT").assertDoesNotExist()

            compose.onNodeWithText("Your feedback").performTextInput("The app crashes on start")
            compose.onNodeWithText("Email (optional)").performTextInput("ann@example.com")
            compose.onNodeWithText("Submit").performScrollTo().performClick()
            waitForText("Thank you!")
            // After the thank-you message, the activity finishes itself.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
        val sent = server.feedback.last()
        assertEquals("The app crashes on start", sent["content"])
        assertEquals("ann@example.com", sent["email"])
        // 16 is the byte length of "1. open 2. crash", which shows the file's content was
        // uploaded, not just its name.
        assertEquals(16, sent["attachment_size"])
    }

    @Test
    fun appsAreListedFromTheServerAndOpenTheirStorePage() {
        TestSdk.start()
        opened<AppsListActivity> { SmartLinks.openApps(it) }.use { scenario ->
            waitForText("Notes Pro")
            compose.onNodeWithText("Quick notes, synced.").assertExists()
            // The tapped activity opens the store page with ACTION_VIEW, which its own shadow
            // records.
            compose.onAllNodesWithText("Open")[0].performClick()
            scenario.onActivity { assertEquals("https://play.google.com/store/apps/details?id=com.example.demo", viewIntentFrom(it)) }
        }
    }

    @Test
    fun blogsCanBeSearchedAndAPostOpenedAndLeft() {
        TestSdk.start()
        opened<BlogActivity> { SmartLinksBlogs.open(it) }.use {
            waitForText("Getting started")
            // The search field is the only node with a set-text action. The Search button is
            // matched by its text but excludes that field, so the field itself is never clicked.
            compose.onNode(hasSetTextAction()).performTextInput("deferred")
            compose.onNode(hasText("Search") and !hasSetTextAction()).performClick()
            // Both conditions are required, so a stale list that happens to hold the result cannot
            // pass.
            TestSdk.await("the search result") { !shows("Getting started") && shows("Deferred links explained") }
            compose.onNodeWithText("Deferred links explained").performClick()
            waitForText("A link clicked before install opens after it.")
            compose.onNodeWithText("Back").performClick()
            waitForText("Deferred links explained")
        }
    }

    @Test
    fun signingInWithGoogleThenSelectingACommunityShowsItsPostsUntilGoingBack() {
        TestSdk.start()
        opened<CommunityActivity> { SmartLinksCommunity.open(it) }.use { scenario ->
            waitForText("Announcements")
            compose.onNodeWithText("Sign in with Google").performClick()
            scenario.onActivity {
                // Answers the sign-in request with RESULT_OK and an account name, which
                // ShadowGoogleSignIn turns into a signed-in account.
                val request = shadowOf(it).nextStartedActivityForResult
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com"))
            }
            waitForText("Signed in as ann@example.com")
            compose.onNodeWithText("Help").performClick()
            waitForText("How do I reset?")
            // Once signed in, the posts request carries a Bearer header, so the session reaches
            // the server.
            assertTrue(server.lastRequest("/api/v1/posts")!!.headers["authorization"]!!.startsWith("Bearer "))
            // Only Help's posts are listed, and this post is not among them.
            compose.onNodeWithText("Version 2 is out").assertDoesNotExist()
            compose.onNodeWithText("Back to communities").performClick()
            waitForText("Announcements")
        }
    }

    @Test
    fun aBannerShowsItsAdCountsTheImpressionAndOpensItsUrlOnATap() {
        TestSdk.start()
        ActivityScenario.launch(AppCompatActivity::class.java).use { scenario ->
            scenario.onActivity { SmartLinksAds.showBanner(FrameLayout(it).also(it::setContentView)) }
            waitForText("Try Notes Pro")
            // The impression is reported in the background. adStats counts each report under its
            // path, so exactly one must arrive.
            TestSdk.await("the impression") { server.adStats["ads/1/impression"] == 1 }
            compose.onNodeWithText("Try Notes Pro").performClick()
            TestSdk.await("the click") { server.adStats["ads/1/click"] == 1 }
            scenario.onActivity { assertEquals("https://ads.example/notes-pro", viewIntentFrom(it)) }
        }
    }

    @Test
    fun anInterstitialShowsOnceASessionAndCloseCallsOnDismiss() {
        TestSdk.start()
        val host = host()
        var dismissed = 0
        SmartLinksAds.showInterstitial(host) { dismissed++ }
        // The ad loads before the dialog appears, so the test waits on the latest dialog that
        // ShadowDialog tracks.
        TestSdk.await("the dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The ad's title goes into the AlertDialog's standard title view.
        assertEquals("Summer sale", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertEquals(1, server.adStats["ads/3/impression"])
        // The negative button closes the dialog, and closing must call onDismiss exactly once.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestSdk.await("onDismiss") { dismissed == 1 }

        // At most one view a session for this ad, and the other one needs a third session.
        SmartLinksAds.showInterstitial(host) { dismissed++ }
        // No dialog is shown this time, yet onDismiss is still called, so the caller is still
        // told.
        TestSdk.await("onDismiss without a dialog") { dismissed == 2 }
        // This passes when the latest dialog is the earlier one or is not showing, so no new
        // interstitial appeared.
        assertFalse(ShadowDialog.getLatestDialog().let { it !== dialog && it.isShowing })
    }

    @Test
    fun customContentIsUsedByTheScreensUntilSmartLinksUiClearsIt() {
        TestSdk.start()
        // Customizations set before a screen is opened through SmartLinksCompose apply to it. The
        // rows use itemContent, and an empty blog search shows this empty state.
        SmartLinksCompose.customizeEmptyState { title, _ -> Text("Custom empty: $title") }
        opened<AppsListActivity> { SmartLinksCompose.openApps(it, itemContent = { app, _ -> Text("Row for ${app.name}") }) }.use {
            waitForText("Row for Notes Pro")
            opened<BlogActivity> { SmartLinksCompose.openBlogs(it) }.use {
                compose.onNode(hasSetTextAction()).performTextInput("zzz")
                compose.onNode(hasText("Search") and !hasSetTextAction()).performClick()
                // A search with no match falls back to the empty state, and the custom content
                // receives the screen's own title.
                waitForText("Custom empty: No posts yet")
            }
        }
        // This is set again so the assertions below show that opening a screen through SmartLinks
        // clears it.
        SmartLinksCompose.customizeEmptyState { title, _ -> Text("Custom empty: $title") }
        opened<AppsListActivity> { SmartLinks.openApps(it) }.use {
            waitForText("Notes Pro")
            // itemContent from the earlier SmartLinksCompose call does not carry over to this
            // screen.
            assertFalse(shows("Row for Notes Pro"))
            // Opening through SmartLinks has cleared the empty-state content set above.
            assertNull(SmartLinksCustomization.sessionEmptyContent)
        }
    }
}
