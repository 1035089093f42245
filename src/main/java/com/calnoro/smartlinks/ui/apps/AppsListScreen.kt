/*
 * Loads the app list once when the screen enters composition, then shows a loading box, an error
 * message, an empty state or a scrolling list, depending on which state is set. Three remembered
 * state holders drive what is drawn. The loading flag starts true and is cleared in a finally
 * block, so the screen always leaves loading, whether the fetch succeeds or throws. Each row uses
 * either the supplied item composable or a default row, and both get the same callback that opens
 * the app's Android store link.
 */
package com.calnoro.smartlinks.ui.apps

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnoro.smartlinks.models.SmartLinksAppItem
import com.calnoro.smartlinks.network.SmartLinksApiClient
import com.calnoro.smartlinks.ui.SmartLinksCustomization
import com.calnoro.smartlinks.ui.common.SdkCenteredEmptyState
import com.calnoro.smartlinks.ui.common.SdkCenteredMessage
import com.calnoro.smartlinks.ui.common.SdkLoadingBox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Full apps list screen with vertical scrolling.
 *
 * @param config Texts shown by the screen.
 * @param itemContent Optional override for end-user apps item content.
 * @param onClose Optional close callback.
 */
@Composable
fun AppsListScreen(
    config: AppsListConfig = AppsListConfig(),
    itemContent: (@Composable (SmartLinksAppItem, () -> Unit) -> Unit)? = SmartLinksCustomization.sessionAppsItemContent,
    onClose: (() -> Unit)? = {},
) {
    val context = LocalContext.current
    // Remembering the client lets recompositions reuse one instance instead of building a new one
    // each time.
    val api = remember { SmartLinksApiClient() }
    val apps = remember { mutableStateOf<List<SmartLinksAppItem>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, the effect runs once each time the screen enters composition. The fetch runs
    // on the IO dispatcher, and the state is set back on the effect's own context. A failure shows
    // the exception's message, or a fixed text when the message is null.
    LaunchedEffect(Unit) {
        try {
            apps.value = withContext(Dispatchers.IO) { api.fetchAppItems() }
        } catch (e: Exception) {
            errorMessage.value = e.message ?: "Failed to load apps"
        } finally {
            loading.value = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(config.pageTitle) },
            )
        },
    ) { padding ->
        when {
            // The order of the checks matters. Loading wins first, then error, then empty. This
            // lets an error show even though apps is still the starting empty list.
            loading.value -> SdkLoadingBox(Modifier.fillMaxSize().padding(padding))
            errorMessage.value != null -> SdkCenteredMessage(
                message = errorMessage.value ?: "",
                modifier = Modifier.padding(padding),
                isError = true,
            )
            apps.value.isEmpty() -> {
                SdkCenteredEmptyState(
                    title = config.emptyTitle,
                    subtitle = config.emptySubtitle,
                    modifier = Modifier.padding(padding),
                )
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each key joins the id and slug, so id 7 and slug "notes" give "7_notes". Compose
                // requires these keys to be unique within the list.
                items(apps.value, key = { app -> "${app.id}_${app.slug}" }) { app ->
                    val onOpen = { openStore(context, app) }
                    // Custom content, which by default comes from SmartLinksCustomization,
                    // replaces the default row entirely but gets the same open action.
                    if (itemContent != null) {
                        itemContent(app, onOpen)
                    } else {
                        DefaultAppListItem(
                            app = app,
                            openStoreLabel = config.openStoreLabel,
                            onOpenStore = onOpen,
                        )
                    }
                }
            }
        }
    }
}

private fun openStore(context: Context, app: SmartLinksAppItem) {
    // Returns without doing anything when the app has no Android store URL. Otherwise it fires a
    // view intent for the parsed link and lets the system choose the handler.
    val url = app.androidStoreUrl() ?: return
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    context.startActivity(intent)
}
