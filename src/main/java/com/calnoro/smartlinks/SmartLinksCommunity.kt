/*
 * Provides community.open as a thin alias that forwards to SmartLinks.openCommunity, so the same
 * initialization check applies.
 */
package com.calnoro.smartlinks

import android.app.Activity
import com.calnoro.smartlinks.ui.community.CommunityConfig

/** Abertura da activity de comunidade. */
object SmartLinksCommunity {
    fun open(activity: Activity, config: CommunityConfig = CommunityConfig()) {
        SmartLinks.openCommunity(activity, config)
    }
}
