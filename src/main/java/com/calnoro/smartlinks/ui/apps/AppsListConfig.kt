/*
 * Holds the user-visible strings for the Our Apps page, each with an English default. It is
 * Serializable so AppsListActivity can receive it as an intent extra under EXTRA_CONFIG, and a
 * missing extra yields all defaults.
 */
package com.calnoro.smartlinks.ui.apps

import java.io.Serializable

/**
 * Configuration for the Apps List feature — the "Our Apps" portfolio page.
 */
data class AppsListConfig(
    /** Page heading. */
    val pageTitle: String = "Our Apps",

    /** Shown when the portfolio is empty. */
    val emptyTitle: String = "No apps yet",

    /** Subtitle shown in the empty state. */
    val emptySubtitle: String = "Check back later for more apps from this developer.",

    /** Label for the store-open button on each app card. */
    val openStoreLabel: String = "Open",
) : Serializable {
    companion object {
        /** Intent extra key under which the config is passed to [AppsListActivity]. */
        const val EXTRA_CONFIG = "smartlinks_apps_list_config"
    }
}
