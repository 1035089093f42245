/*
 * Holds two prebuilt composable lambdas that render the banner and native ad hosts with the shared
 * SmartLinksAds api and frequency. Each lambda passes a callback that takes an ad id and launches
 * a coroutine on Dispatchers.IO to report the impression, which keeps that call off the main
 * thread.
 */
package com.calnoro.smartlinks.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.calnoro.smartlinks.ui.ads.BannerAdComposableHost
import com.calnoro.smartlinks.ui.ads.NativeAdComposableHost
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ComposableSingletons {

    /**
     * remember keeps the same callback instance across recompositions, so the host receives a
     * stable lambda instead of a new one on every redraw.
     */
    @JvmField
    val bannerAd: @Composable () -> Unit = {
        BannerAdComposableHost(
            SmartLinksAds.api,
            SmartLinksAds.frequency,
            remember<(Int) -> Unit> {
                { adId ->
                    // Tracks banner ad impression
                    CoroutineScope(Dispatchers.IO).launch {
                        SmartLinksAds.api.trackAdImpression(adId)
                    }
                }
            }
        )
    }

    @JvmField
    val nativeAd: @Composable () -> Unit = {
        NativeAdComposableHost(
            SmartLinksAds.api,
            SmartLinksAds.frequency, // Tracks frequency of native ads
            remember<(Int) -> Unit> {
                { adId ->
                    CoroutineScope(Dispatchers.IO).launch {
                        SmartLinksAds.api.trackAdImpression(adId) // Tracks native ad impression
                    }
                }
            }
        )
    }
}
