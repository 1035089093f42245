/*
 * Holds process-wide Composable overrides for the loading state, the empty state and the list rows
 * of the Apps, Community and Blogs screens. Each setter stores a lambda, or null to drop that one
 * override, in an internal field. clearSession nulls all five fields at once.
 * SmartLinksUi.openApps, openCommunity and openBlogs call clearSession before starting their
 * Activity, so hooks set earlier are lost; the launch functions skip that clear.
 */
package com.calnoro.smartlinks.ui

import androidx.compose.runtime.Composable
import com.calnoro.smartlinks.models.SmartLinksAppItem

/**
 * Session-level UI overrides for drop-in SmartLinks Activities.
 *
 * [clearSession] runs automatically when you open Apps, Community or Blogs via
 * [SmartLinksUi.openApps], [SmartLinksUi.openCommunity] or [SmartLinksUi.openBlogs].
 */
object SmartLinksCustomization {

    /**
     * Null until a setter supplies a lambda, and null again after clearSession.
     */
    internal var sessionLoadingContent: (@Composable () -> Unit)? = null

    /**
     * The override receives the title and message strings as its two arguments.
     */
    internal var sessionEmptyContent: (@Composable (title: String, message: String) -> Unit)? = null

    internal var sessionAppsItemContent: (@Composable (SmartLinksAppItem, onClick: () -> Unit) -> Unit)? = null

    /**
     * Community and blog rows get the post as a raw Map<String, Any> rather than a model class, so
     * an override must look up fields by key.
     */
    internal var sessionCommunityItemContent: (@Composable (post: Map<String, Any>, onClick: () -> Unit) -> Unit)? = null

    internal var sessionBlogItemContent: (@Composable (post: Map<String, Any>, onClick: () -> Unit) -> Unit)? = null

    /**
     * Passing null removes only this override and leaves the other four as they are.
     */
    fun setLoadingContent(content: (@Composable () -> Unit)?) {
        sessionLoadingContent = content
    }

    fun setEmptyContent(content: (@Composable (title: String, message: String) -> Unit)?) {
        sessionEmptyContent = content
    }

    fun setAppsItemContent(
        content: (@Composable (app: SmartLinksAppItem, onClick: () -> Unit) -> Unit)?,
    ) {
        sessionAppsItemContent = content
    }

    fun setCommunityItemContent(
        content: (@Composable (post: Map<String, Any>, onClick: () -> Unit) -> Unit)?,
    ) {
        sessionCommunityItemContent = content
    }

    fun setBlogItemContent(
        content: (@Composable (post: Map<String, Any>, onClick: () -> Unit) -> Unit)?,
    ) {
        sessionBlogItemContent = content
    }

    /** Clears all session hooks. Called when opening Apps, Community or Blogs from [SmartLinksUi]. */
    fun clearSession() {
        sessionLoadingContent = null
        sessionEmptyContent = null
        sessionAppsItemContent = null
        sessionCommunityItemContent = null
        sessionBlogItemContent = null
    }
}
