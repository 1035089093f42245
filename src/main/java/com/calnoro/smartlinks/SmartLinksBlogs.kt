/*
 * Provides blogs.open as a thin alias that forwards to SmartLinks.openBlogs, including its
 * initialization check.
 */
package com.calnoro.smartlinks

import android.app.Activity
import com.calnoro.smartlinks.ui.blogs.BlogsConfig

/** Abertura da activity de blogs. */
object SmartLinksBlogs {
    fun open(activity: Activity, config: BlogsConfig = BlogsConfig()) {
        SmartLinks.openBlogs(activity, config)
    }
}
