/*
 * Runs the example host app under Robolectric against the stand-in server (stubs/), clicks each of
 * its buttons once and prints what the SDK gave back. The README's example command starts it
 * (Maven profile "example"); the test command does not.
 */
package com.calnoro.smartlinks.example

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calnoro.smartlinks.TestSdk
import com.calnoro.smartlinks.stubs.SmartLinksStubServer
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Robolectric runs the host Activity, its dialogs and the SDK's Compose screens on the JVM, so
 * each button can be clicked and its result read without a device.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    /**
     * The empty rule sets no content of its own; it finds the Compose nodes of whichever Activity
     * is showing, which here is the host's banner and then each screen the buttons start.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun nodes(key: SemanticsMatcher) = compose.onAllNodes(key).fetchSemanticsNodes()

    /** The texts on screen, in order, once nothing is loading. */
    private fun textsWhenLoaded(): List<String> {
        // An indeterminate CircularProgressIndicator carries ProgressBarRangeInfo semantics, so an
        // empty match means every spinner is gone and the texts read next are the loaded content.
        TestSdk.await("the content") { nodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).isEmpty() }
        // One Text node can hold several strings, so flatMap joins them all in node order into a
        // single flat list.
        return nodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
    }

    @Test
    fun run() {
        // The server has to be running and the SDK pointed at it before the launch, because the
        // Activity's onCreate calls initialize, handleDeepLink and getLink at once.
        val server = SmartLinksStubServer.start().pointSdkHere()
        println("Stand-in SmartLinks server on ${server.url}")
        // The link carries a slug, a path, a ref parameter and an _attribution_id, so the printed
        // line shows how getLink split them up.
        val launch = Intent(Intent.ACTION_VIEW, Uri.parse("https://smartlinks.live/l/demo-app/promo/42?ref=readme&_attribution_id=att-readme"))
            .setClassName(ApplicationProvider.getApplicationContext(), ExampleActivity::class.java.name)
        ActivityScenario.launch<ExampleActivity>(launch).use { scenario ->
            lateinit var host: ExampleActivity
            // linkView is lateinit and is set in onCreate, so it is read only through the instance
            // that onActivity hands over after the launch.
            scenario.onActivity { host = it }
            // getLink answers through a callback, so the test waits until the text leaves its
            // initial "Link: waiting" before printing it.
            TestSdk.await("the deep link") { host.linkView.text != "Link: waiting" }
            println("Launch intent ${launch.dataString}\n  -> ${host.linkView.text}")
            TestSdk.await("the banner ad") { textsWhenLoaded().isNotEmpty() }
            // The banner's texts are kept so they can be subtracted from each screen's texts
            // further down.
            val banner = textsWhenLoaded()
            println("Banner ad shown: $banner")

            // The buttons are the siblings of linkView in the vertical layout, in the order they
            // were added, so Interstitial comes last.
            val buttons = (host.linkView.parent as LinearLayout).children.filterIsInstance<Button>().toList()
            for (button in buttons) {
                val label = button.text.toString()
                button.performClick()
                if (label == "Interstitial") {
                    TestSdk.await("the interstitial") { ShadowDialog.getLatestDialog()?.isShowing == true }
                    // The interstitial appears as an AppCompat AlertDialog, so its title and
                    // message are read from the standard view ids.
                    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                    val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
                    val message = dialog.findViewById<TextView>(android.R.id.message)?.text
                    println("Interstitial ad shown: $title - $message")
                    // The negative button closes the ad; the wait below then confirms that the
                    // onDismiss lambda appended its line to linkView.
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
                    TestSdk.await("onDismiss") { host.linkView.text.endsWith("Interstitial closed") }
                    println("  Close -> onDismiss called")
                } else {
                    // Robolectric records a started Activity without launching it, so the intent
                    // is taken from the shadow and launched here to render that screen.
                    val started = shadowOf(host).nextStartedActivity
                    ActivityScenario.launch<Activity>(started).use {
                        // Removing the banner's texts leaves only the strings belonging to the
                        // screen that the button opened.
                        println("$label button -> ${started.component?.shortClassName}: ${textsWhenLoaded() - banner.toSet()}")
                    }
                }
            }
        }
        server.stop()
    }
}

