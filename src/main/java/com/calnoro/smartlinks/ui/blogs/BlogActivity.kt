/*
 * Hosts the blog screen in its own Activity. onCreate resolves a BlogsConfig from the launching
 * intent and wraps BlogScreen in MaterialTheme and Surface. Going back finishes the Activity, and
 * onDestroy clears the SmartLinksCustomization session.
 */
package com.calnoro.smartlinks.ui.blogs

import android.os.Build
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import com.calnoro.smartlinks.ui.SdkComposeActivity
import com.calnoro.smartlinks.ui.SmartLinksCustomization

/**
 * Standalone Activity wrapper for [BlogScreen].
 *
 * Reads optional [BlogsConfig] localisation strings from the intent and falls
 * back to the defaults when none are supplied. Clears the customisation
 * session when destroyed.
 */
internal class BlogActivity : SdkComposeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On API 33 and up the type-checked overload is used, while older releases use the
        // deprecated call with a safe cast. A missing or wrongly typed extra gives null, which
        // falls back to the default strings.
        val config: BlogsConfig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(BlogsConfig.EXTRA_CONFIG, BlogsConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra(BlogsConfig.EXTRA_CONFIG) as? BlogsConfig
        } ?: BlogsConfig()

        setContent {
            MaterialTheme {
                Surface {
                    BlogScreen(config = config, onClose = { finish() })
                }
            }
        }
    }

    override fun onDestroy() {
        SmartLinksCustomization.clearSession()
        super.onDestroy()
    }
}
