/*
 * Shows ads inside host views and as interstitial dialogs, after a one-time setup stores the
 * application context and starts a tracker session. Banner and native ads are Compose content
 * wrapped in a ComposeView that replaces a container's children. Interstitials are fetched off the
 * main thread, filtered through the shared frequency tracker, recorded as impressions, and only
 * then shown on the main thread.
 */
package com.calnoro.smartlinks.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import com.calnoro.smartlinks.network.SmartLinksApiClient
import com.calnoro.smartlinks.ui.ads.AdFrequencyTracker
import com.calnoro.smartlinks.ui.ads.InterstitialAdDialogHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Displays SmartLinks-managed ads.
 *
 * Usage:
 * 1. Initialize once: `SmartLinksAds.initialize(context)`
 * 2. Place a banner/native ad in your layout:
 *    ```
 *    binding.adContainer.visibility = View.VISIBLE
 *    SmartLinksAds.showBanner(binding.adContainer)
 *    ```
 * 3. Show an interstitial at a natural break:
 *    ```
 *    SmartLinksAds.showInterstitial(activity, onDismiss = { ... })
 *    ```
 */
object SmartLinksAds {

    /**
     * Holds the application context rather than an Activity; it stays null until initialize runs,
     * which makes showBanner and showNative return without doing anything.
     */
    private var appContext: Context? = null
    internal val api = SmartLinksApiClient()
    /**
     * One API client and one frequency tracker serve every call, so eligibility checks and
     * impression records from all interstitial requests go through the same instances.
     */
    internal val frequency = AdFrequencyTracker()

    fun initialize(context: Context) {
        appContext = context.applicationContext
        // Calling initialize again starts another tracker session with the new context.
        frequency.onSessionStart(context)
    }

    /** Renders a banner ad inside [container]; does nothing before [initialize]. */
    fun showBanner(container: ViewGroup) {
        appContext ?: return
        // Clearing first means repeated calls on the same container replace the previous ad
        // instead of stacking another view.
        container.removeAllViews()
        // The container's own context (its Activity) lets a tapped ad start the view intent.
        val compose = ComposeView(container.context).apply {
            setContent(ComposableSingletons.bannerAd)
        }
        // Full width with wrapped height lets the ad's own content decide how tall it is.
        container.addView(compose, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    /** Renders a native ad inside [container]; does nothing before [initialize]. */
    fun showNative(container: ViewGroup) {
        appContext ?: return
        container.removeAllViews()
        val compose = ComposeView(container.context).apply {
            setContent(ComposableSingletons.nativeAd)
        }
        container.addView(compose, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Fetches interstitial ads, shows the first one the frequency tracker allows,
     * and invokes [onDismiss] when closed. If none is eligible, [onDismiss] is
     * invoked right away.
     */
    fun showInterstitial(context: Context, onDismiss: (() -> Unit)? = null) {
        // The frequency records fall back to the caller's application context, so interstitials
        // can run before initialize, although onSessionStart has not been called in that case.
        val ctx = appContext ?: context.applicationContext

        // Each call launches on a new IO scope that is not tied to any lifecycle, keeping the
        // fetch and the tracker checks off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val ads = api.fetchAds(type = "interstitial")
            // Picks the first ad in fetch order that the tracker accepts; for ads [A, B, C] where
            // only B and C are eligible, B is shown.
            val next = ads.firstOrNull { frequency.isEligible(ctx, it) }

            if (next == null) {
                // With no eligible ad, including an empty fetch, onDismiss still fires on the main
                // thread so the caller's flow can continue.
                withContext(Dispatchers.Main) { onDismiss?.invoke() }
                return@launch
            }

            // A missing or non-numeric id shows no dialog; onDismiss still fires on the main
            // thread, as with no eligible ad.
            val id = (next["id"] as? Number)?.toInt()
            if (id == null) {
                withContext(Dispatchers.Main) { onDismiss?.invoke() }
                return@launch
            }
            // The impression is recorded locally and reported before the dialog appears, so it
            // counts even if the dialog is closed at once.
            frequency.recordImpression(ctx, id)
            api.trackAdImpression(id)

            // Showing the dialog touches views, so it switches to the main thread. The dialog needs
            // the caller's own context (an Activity with its theme), not the application context.
            withContext(Dispatchers.Main) {
                InterstitialAdDialogHost.show(
                    context = context,
                    ad = next,
                    adId = id,
                    api = api,
                    onDismiss = onDismiss,
                )
            }
        }
    }
}
