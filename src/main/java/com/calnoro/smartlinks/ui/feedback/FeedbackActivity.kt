/*
 * Hosts the feedback screen in an activity. It reads a premium flag and a serialized
 * FeedbackConfig from the launching intent, then renders FeedbackScreen inside a Material theme
 * and surface. The activity finishes when the screen asks to close and clears the shared
 * customization session when destroyed.
 */
package com.calnoro.smartlinks.ui.feedback

import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.calnoro.smartlinks.ui.SdkComposeActivity
import com.calnoro.smartlinks.ui.SmartLinksCustomization

/**
 * [SdkComposeActivity] host for [FeedbackScreen].
 */
class FeedbackActivity : SdkComposeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra means not premium.
        val isPremium = intent.getBooleanExtra(EXTRA_IS_PREMIUM, false)
        // API 33 added the typed getSerializableExtra; older releases use the untyped call with a
        // safe cast, and a missing or mismatched extra falls back to a default FeedbackConfig.
        val config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(FeedbackConfig.EXTRA_CONFIG, FeedbackConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra(FeedbackConfig.EXTRA_CONFIG) as? FeedbackConfig
        } ?: FeedbackConfig()
        setContent {
            MaterialTheme {
                Surface {
                    FeedbackScreen(
                        config = config,
                        isPremium = isPremium,
                        onClose = { finish() },
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // onDestroy also runs when the activity is recreated for a configuration change, so the
        // session is cleared then too.
        SmartLinksCustomization.clearSession()
        super.onDestroy()
    }

    companion object {
        /**
         * Key under which callers must put a Boolean premium flag.
         */
        const val EXTRA_IS_PREMIUM = "is_premium"
    }
}
