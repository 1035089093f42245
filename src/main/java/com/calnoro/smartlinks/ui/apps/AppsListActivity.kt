/*
 * Reads an AppsListConfig from the launching intent, falling back to an all-default config, and
 * shows AppsListScreen in a Material theme with back calling finish(). On destroy it clears the
 * SmartLinksCustomization session.
 */
package com.calnoro.smartlinks.ui.apps

import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.calnoro.smartlinks.ui.SdkComposeActivity
import com.calnoro.smartlinks.ui.SmartLinksCustomization

/**
 * Hosts the "Our Apps" page for the developer portfolio feature.
 */
class AppsListActivity : SdkComposeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 33 and up use the typed getSerializableExtra overload, and older releases use the
        // deprecated one with a safe cast, so an absent or wrong-typed extra becomes null and the
        // elvis supplies defaults.
        val config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(AppsListConfig.EXTRA_CONFIG, AppsListConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra(AppsListConfig.EXTRA_CONFIG) as? AppsListConfig
        } ?: AppsListConfig()

        setContent {
            MaterialTheme {
                Surface {
                    AppsListScreen(config = config, onClose = { finish() })
                }
            }
        }
    }

    override fun onDestroy() {
        SmartLinksCustomization.clearSession()
        super.onDestroy()
    }
}
