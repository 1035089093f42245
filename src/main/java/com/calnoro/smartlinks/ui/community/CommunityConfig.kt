/*
 * Holds the community flow's display texts and an optional firebaseProject; being Serializable
 * lets CommunityActivity read it from the EXTRA_CONFIG intent extra, with any omitted field
 * keeping its default.
 */
package com.calnoro.smartlinks.ui.community

import java.io.Serializable

/**
 * Texts shown by the community flow; passed to [CommunityActivity] as an intent extra.
 */
data class CommunityConfig(
    val pageTitle: String = "Community",
    val signInLabel: String = "Sign in with Google",
    val backToCommunitiesLabel: String = "Back to communities",
    val emptyTitle: String = "No communities yet",
    val emptySubtitle: String = "Check back later for new communities.",
    val firebaseProject: String? = null,
) : Serializable {
    companion object {
        const val EXTRA_CONFIG = "smartlinks_community_config"
    }
}
