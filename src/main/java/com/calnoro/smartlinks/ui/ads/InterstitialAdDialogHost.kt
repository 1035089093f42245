/*
 * Shows an ad map as a dialog. The title comes from content.title, then name, then "Promotion",
 * and the body from content.description or an empty string. The target URL is read from
 * action.url, falling back to content.cta_url. "Open" sends click tracking on a background IO
 * coroutine, opens the URL, then dismisses. "Close" only dismisses. Both paths reach onDismiss
 * through the single dismiss listener, so it runs once per dismissal.
 */
package com.calnoro.smartlinks.ui.ads

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.calnoro.smartlinks.network.SmartLinksApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Shows an interstitial ad as a plain AlertDialog. */
object InterstitialAdDialogHost {
    fun show(
        context: Context,
        ad: Map<String, Any?>,
        adId: Int,
        api: SmartLinksApiClient,
        onDismiss: (() -> Unit)?,
    ) {
        @Suppress("UNCHECKED_CAST")
        val content = ad["content"] as? Map<String, Any?>
        val title = content?.get("title")?.toString()
            ?: ad["name"]?.toString()
            ?: "Promotion"
        val body = content?.get("description")?.toString() ?: ""
        val targetUrl = (ad["action"] as? Map<*, *>)?.get("url")?.toString()
            ?: content?.get("cta_url")?.toString()

        AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(body)
            .setPositiveButton("Open") { dialog, _ ->
                CoroutineScope(Dispatchers.IO).launch { api.trackAdClick(adId) }
                // With no URL in either place, Open only tracks the click and closes.
                targetUrl?.let {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                }
                // onDismiss is delivered by the dismiss listener
                dialog.dismiss()
            }
            .setNegativeButton("Close") { dialog, _ ->
                dialog.dismiss()
            }
            .setOnDismissListener { onDismiss?.invoke() }
            .show()
    }
}
