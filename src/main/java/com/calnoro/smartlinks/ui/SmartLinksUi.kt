/*
 * Starts the SmartLinks Activities by packing a config object into an Intent extra under a fixed
 * key, and the receiving Activity must read it under that same key. Because configs go through
 * putExtra, each config type is Serializable or Parcelable. The open functions for Apps, Community
 * and Blogs first wipe the SmartLinksCustomization hooks and then delegate to the matching launch
 * function. Feedback never touches the hooks.
 */
package com.calnoro.smartlinks.ui

import android.app.Activity
import android.content.Intent
import com.calnoro.smartlinks.ui.apps.AppsListActivity
import com.calnoro.smartlinks.ui.apps.AppsListConfig
import com.calnoro.smartlinks.ui.blogs.BlogActivity
import com.calnoro.smartlinks.ui.blogs.BlogsConfig
import com.calnoro.smartlinks.ui.community.CommunityActivity
import com.calnoro.smartlinks.ui.community.CommunityConfig
import com.calnoro.smartlinks.ui.feedback.FeedbackActivity
import com.calnoro.smartlinks.ui.feedback.FeedbackConfig

object SmartLinksUi {
    /**
     * Besides the config, this passes an is_premium flag, which is false unless the caller sets
     * it.
     */
    fun openFeedback(
        activity: Activity,
        config: FeedbackConfig = FeedbackConfig(),
        isPremium: Boolean = false,
    ) {
        // Called on an Activity, so startActivity needs no FLAG_ACTIVITY_NEW_TASK.
        activity.startActivity(
            Intent(activity, FeedbackActivity::class.java)
                .putExtra(FeedbackActivity.EXTRA_IS_PREMIUM, isPremium)
                .putExtra(FeedbackConfig.EXTRA_CONFIG, config),
        )
    }

    /** Clears session hooks, then opens Apps. */
    fun openApps(activity: Activity, config: AppsListConfig = AppsListConfig()) {
        // The clear runs before the launch, so hooks from an earlier caller are never carried into
        // the new screen.
        SmartLinksCustomization.clearSession()
        launchApps(activity, config)
    }

    /** Clears session hooks, then opens Community. */
    fun openCommunity(activity: Activity, config: CommunityConfig = CommunityConfig()) {
        SmartLinksCustomization.clearSession()
        launchCommunity(activity, config)
    }

    /** Clears session hooks, then opens Blogs. */
    fun openBlogs(activity: Activity, config: BlogsConfig = BlogsConfig()) {
        SmartLinksCustomization.clearSession()
        launchBlogs(activity, config)
    }

    /**
     * Unlike openApps, this leaves SmartLinksCustomization untouched, so hooks already set stay in
     * effect for the screen it opens.
     */
    fun launchApps(activity: Activity, config: AppsListConfig) {
        activity.startActivity(
            Intent(activity, AppsListActivity::class.java)
                .putExtra(AppsListConfig.EXTRA_CONFIG, config),
        )
    }

    fun launchCommunity(activity: Activity, config: CommunityConfig) {
        activity.startActivity(
            Intent(activity, CommunityActivity::class.java)
                .putExtra(CommunityConfig.EXTRA_CONFIG, config),
        )
    }

    fun launchBlogs(activity: Activity, config: BlogsConfig) {
        activity.startActivity(
            Intent(activity, BlogActivity::class.java)
                .putExtra(BlogsConfig.EXTRA_CONFIG, config),
        )
    }
}
