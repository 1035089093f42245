/*
 * The example host app: one AppCompat Activity that starts the SDK against the stand-in server's
 * registered app, offers the SDK's entry points from simple buttons, shows a banner ad, and
 * handles its launch intent as a deep link. It is not part of the SDK.
 */
package com.calnoro.smartlinks.example

import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.calnoro.smartlinks.SmartLinks
import com.calnoro.smartlinks.ui.SmartLinksAds

class ExampleActivity : AppCompatActivity() {
    lateinit var linkView: TextView
    lateinit var adContainer: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SmartLinks.initialize(this, STAND_IN_APP_KEY, debugMode = true)

        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        linkView = TextView(this).apply { text = "Link: waiting" }
        layout.addView(linkView)
        fun button(label: String, onClick: () -> Unit) =
            layout.addView(Button(this).apply { text = label; setOnClickListener { onClick() } })
        button("Feedback") { SmartLinks.openFeedback(this) }
        button("Apps") { SmartLinks.openApps(this) }
        button("Blogs") { SmartLinks.openBlogs(this) }
        button("Community") { SmartLinks.openCommunity(this) }
        button("Interstitial") { SmartLinksAds.showInterstitial(this) { linkView.append("\nInterstitial closed") } }
        adContainer = FrameLayout(this)
        layout.addView(adContainer)
        setContentView(layout)
        SmartLinksAds.showBanner(adContainer)

        SmartLinks.handleDeepLink(this, intent)
        SmartLinks.analytics.getLink(intent) { data ->
            linkView.text = if (data == null) "Link: none" else "Link: slug=${data.appSlug} path=${data.path} parameters=${data.parameters}"
        }
    }

    companion object {
        /** The app key that the stand-in server registers (stubs/smartlinks-stub-seed.json). */
        const val STAND_IN_APP_KEY = "sl_test_demo_app_key_0001"
    }
}
