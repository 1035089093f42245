/*
 * Hosts the community flow: it reads a CommunityConfig from the launching intent, falling back to
 * defaults, and shows CommunityScreen in a Material theme, where going back finishes the activity.
 */
package com.calnoro.smartlinks.ui.community

import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.remember
import com.calnoro.smartlinks.ui.SdkComposeActivity
import com.calnoro.smartlinks.ui.SmartLinksCustomization

class CommunityActivity : SdkComposeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 33+ uses the typed lookup, older versions a safe cast, so a missing or mistyped
        // extra yields a default CommunityConfig.
        val config =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getSerializableExtra(CommunityConfig.EXTRA_CONFIG, CommunityConfig::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getSerializableExtra(CommunityConfig.EXTRA_CONFIG) as? CommunityConfig
            } ?: CommunityConfig()

        setContent {
            MaterialTheme {
                Surface {
                    // Keyed on the activity, so recompositions reuse one callback.
                    val onBack = remember(this) { { finish() } }
                    CommunityScreen(config = config, onClose = onBack)
                }
            }
        }
    }

    override fun onDestroy() {
        SmartLinksCustomization.clearSession()
        super.onDestroy()
    }
}
