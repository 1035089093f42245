/*
 * Stores caller-supplied composables in SmartLinksCustomization and opens the SDK's apps,
 * community and blog screens through SmartLinksUi. Each open call runs the initialization check,
 * then sets its item renderer, then launches, so the renderer is in place before the screen is
 * started.
 */
package com.calnoro.smartlinks.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import com.calnoro.smartlinks.managers.SDKInitializer
import com.calnoro.smartlinks.models.SmartLinksAppItem
import com.calnoro.smartlinks.ui.apps.AppsListConfig
import com.calnoro.smartlinks.ui.blogs.BlogsConfig
import com.calnoro.smartlinks.ui.community.CommunityConfig

/**
 * Compose-first entry points: sets custom loading, empty-state and item
 * content, and opens the SDK screens. The SDK must be initialized first.
 */
object SmartLinksCompose {

    /**
     * Passing null clears any custom loading content; the value is kept on the shared
     * SmartLinksCustomization object rather than per screen.
     */
    fun customizeLoading(content: (@Composable () -> Unit)?) {
        SmartLinksCustomization.setLoadingContent(content)
    }

    /**
     * The composable is given a title and a message to render; null removes a previous
     * customization.
     */
    fun customizeEmptyState(content: (@Composable (title: String, message: String) -> Unit)?) {
        SmartLinksCustomization.setEmptyContent(content)
    }

    fun openApps(
        activity: Activity,
        config: AppsListConfig = AppsListConfig(),
        itemContent: (@Composable (app: SmartLinksAppItem, onClick: () -> Unit) -> Unit)? = null,
    ) {
        // Runs before the assignment and the launch, so every open call goes through the SDK check
        // first.
        requireInitialized()
        // Always overwritten, so calling without itemContent resets a renderer set by an earlier
        // openApps call back to null.
        SmartLinksCustomization.setAppsItemContent(itemContent)
        SmartLinksUi.launchApps(activity, config)
    }

    fun openCommunity(
        activity: Activity,
        config: CommunityConfig = CommunityConfig(),
        itemContent: (@Composable (post: Map<String, Any>, onClick: () -> Unit) -> Unit)? = null,
    ) {
        requireInitialized()
        // Same overwrite rule as the apps renderer: omitting itemContent stores null.
        SmartLinksCustomization.setCommunityItemContent(itemContent)
        SmartLinksUi.launchCommunity(activity, config)
    }

    fun openBlogs(
        activity: Activity,
        config: BlogsConfig = BlogsConfig(),
        itemContent: (@Composable (post: Map<String, Any>, onClick: () -> Unit) -> Unit)? = null,
    ) {
        requireInitialized()
        SmartLinksCustomization.setBlogItemContent(itemContent)
        SmartLinksUi.launchBlogs(activity, config)
    }

    /**
     * The single place where all three open calls reach the SDKInitializer check.
     */
    private fun requireInitialized() {
        SDKInitializer.checkInitialized()
    }
}
