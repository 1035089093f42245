/*
 * Shows at most one server-supplied ad per slot as a tappable card. Each host fetches its slot's
 * ads once off the main thread and stores the chosen ad in remembered state. Reading that state
 * later triggers a recomposition, which passes the map to renderAd. renderAd pulls its fields from
 * loosely typed map keys, trying alternative keys in a fixed order.
 */
package com.calnoro.smartlinks.ui.ads

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.calnoro.smartlinks.network.SmartLinksApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compose wrappers for the native and banner ad flows. Both
 * pull ads via [SmartLinksApiClient.fetchAds] and render a card
 * (image + title) for the first ad that [AdFrequencyTracker] allows.
 * The impression is recorded against [AdFrequencyTracker] and a click
 * is reported through the API before the ad's target URL is opened.
 */

@Composable
public fun BannerAdComposableHost(
    api: SmartLinksApiClient,
    frequency: AdFrequencyTracker,
    onImpression: (adId: Int) -> Unit,
) {
    val ctx = LocalContext.current
    val ad = remember { mutableStateOf<Map<String, Any?>?>(null) }
    // Keyed on Unit, so the fetch and the impression run once per entry into composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        val ads = withContext(Dispatchers.IO) { api.fetchAds("banner") }
        // Ads are tried in list order; an empty list or no eligible ad leaves the state null and
        // nothing is drawn.
        ad.value = ads.firstOrNull { frequency.isEligible(ctx, it) }
        ad.value?.let { chosen ->
            val id = (chosen["id"] as? Number)?.toInt()
            if (id != null) {
                frequency.recordImpression(ctx, id)
                onImpression(id)
            }
        }
    }

    val current = ad.value
    if (current != null) {
        renderAd(ad = current, api = api)
    }
}

@Composable
public fun NativeAdComposableHost(
    api: SmartLinksApiClient,
    frequency: AdFrequencyTracker,
    onImpression: (adId: Int) -> Unit,
) {
    val ctx = LocalContext.current
    val ad = remember { mutableStateOf<Map<String, Any?>?>(null) }
    LaunchedEffect(Unit) {
        // Same flow as the banner host; only the slot name passed to fetchAds differs.
        val ads = withContext(Dispatchers.IO) { api.fetchAds("native") }
        ad.value = ads.firstOrNull { frequency.isEligible(ctx, it) }
        ad.value?.let { chosen ->
            val id = (chosen["id"] as? Number)?.toInt()
            if (id != null) {
                frequency.recordImpression(ctx, id)
                onImpression(id)
            }
        }
    }

    val current = ad.value
    if (current != null) {
        renderAd(ad = current, api = api)
    }
}

@Composable
private fun renderAd(ad: Map<String, Any?>, api: SmartLinksApiClient) {
    val ctx = LocalContext.current
    // Returning early emits no UI, so an ad without a numeric id shows nothing.
    val adId = (ad["id"] as? Number)?.toInt() ?: return
    val content = ad["content"] as? Map<*, *>
    // With no content map and no name, the title becomes Ad.
    val title = content?.get("title")?.toString() ?: ad["name"]?.toString() ?: "Ad"
    val imgUrl = content?.get("media_url")?.toString()
        ?: content?.get("image_url")?.toString()
    // If neither URL exists, a tap still reports the click but opens nothing.
    val targetUrl = (ad["action"] as? Map<*, *>)?.get("url")?.toString()
        ?: content?.get("cta_url")?.toString()

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clickable {
                // This scope is not tied to composition, so the report can outlive the card.
                CoroutineScope(Dispatchers.IO).launch { api.trackAdClick(adId) }
                if (targetUrl != null) {
                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl)))
                }
            },
    ) {
        if (!imgUrl.isNullOrBlank()) {
            AsyncImage(
                model = imgUrl,
                contentDescription = title,
                modifier = Modifier.fillMaxWidth().height(120.dp),
                contentScale = ContentScale.Crop,
            )
        }
        Text(
            text = title,
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
