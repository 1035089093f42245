/*
 * Holds the blog UI strings with English defaults. Because it is Serializable, it can be passed
 * whole as an intent extra.
 */
package com.calnoro.smartlinks.ui.blogs

import java.io.Serializable

/**
 * Allows host app to customise internal UI strings for Blog configurations.
 */
data class BlogsConfig(
    val pageTitle: String = "Blogs",
    val searchLabel: String = "Search",
    val searchButtonLabel: String = "Search",
    val backLabel: String = "Back",
    val emptyTitle: String = "No posts yet",
    val emptySubtitle: String = "Try a different search or check back later.",
) : Serializable {
    companion object {
        /**
         * The intent extra key that BlogActivity reads to find this config.
         */
        const val EXTRA_CONFIG = "smartlinks_blogs_config"
    }
}
