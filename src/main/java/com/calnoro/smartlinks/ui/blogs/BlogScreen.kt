/*
 * Renders a searchable list of blog posts and, once one is chosen, a detail view of that post
 * inside a Scaffold. Remembered Compose state holds the fetched list, the search text, a loading
 * flag and the selected post. A local load function fetches posts on the IO dispatcher and writes
 * the result back into that state, which recomposes the screen. Loading runs once on first
 * composition and again on each search press, and opening a row that has a slug fetches the full
 * post before showing it. The detail view replaces the list until the back button clears the
 * selection.
 */
package com.calnoro.smartlinks.ui.blogs

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.calnoro.smartlinks.network.SmartLinksApiClient
import com.calnoro.smartlinks.ui.SmartLinksCustomization
import com.calnoro.smartlinks.ui.common.SdkCenteredEmptyState
import com.calnoro.smartlinks.ui.common.SdkLoadingBox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Blog list and detail screen loading posts through [SmartLinksApiClient].
 */
@Composable
fun BlogScreen(
    config: BlogsConfig = BlogsConfig(),
    /** Optional custom content for each post row. */
    itemContent: (@Composable (blog: Map<String, Any>, onOpen: () -> Unit) -> Unit)? =
        SmartLinksCustomization.sessionBlogItemContent,
    onClose: () -> Unit = {},
) {
    // Remembering the client keeps one instance across recompositions instead of building a new
    // one on every pass.
    val api = remember { SmartLinksApiClient() }
    val scope = rememberCoroutineScope()
    // A non-null selection switches the whole body to the detail view, and null shows the list.
    var selected by remember { mutableStateOf<Map<String, Any?>?>(null) }
    var blogs by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    var search by remember { mutableStateOf("") }
    // Starting as true makes the first frame show the loading box rather than the empty state
    // while the initial fetch is still running.
    var loading by remember { mutableStateOf(true) }

    // The running fetch; a new search cancels it, so an older, slower answer can't replace the
    // newer one or end the loading state early.
    var loadJob by remember { mutableStateOf<Job?>(null) }

    fun load(query: String? = null) {
        loadJob?.cancel()
        loadJob = scope.launch {
            loading = true
            val res = withContext(Dispatchers.IO) {
                // A null or blank query, such as "  ", is sent as null, so it fetches the same
                // unfiltered list as the initial load.
                api.getBlogs(search = query?.takeIf { it.isNotBlank() })
            }
            // A null response, a missing "data" key or a non-list value all become an empty list,
            // which shows the empty state.
            @Suppress("UNCHECKED_CAST")
            blogs = (res?.get("data") as? List<Map<String, Any>>).orEmpty()
            loading = false
        }
    }

    // The Unit key runs the unfiltered load once for the composable's lifetime, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    Scaffold(
        topBar = {
            TopAppBar(title = { Text(config.pageTitle) })
        },
    ) { padding ->
        if (selected != null) {
            val post = selected!!
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
            ) {
                Button(onClick = { selected = null }) { Text(config.backLabel) }
                Spacer(Modifier.height(8.dp))
                Text(post["title"]?.toString() ?: "Post", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.height(8.dp))
                // The body text is taken from "content" first, then "body", then an empty string.
                Text(post["content"]?.toString() ?: post["body"]?.toString().orEmpty(),
                    style = MaterialTheme.typography.bodyLarge)
            }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp),
            ) {
                OutlinedTextField(
                    value = search,
                    onValueChange = { search = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(config.searchLabel) },
                )
                Spacer(Modifier.height(8.dp))
                // Searching happens only on this press. Typing changes only the search text.
                Button(onClick = { load(search) }, modifier = Modifier.fillMaxWidth()) {
                    Text(config.searchButtonLabel)
                }
                Spacer(Modifier.height(16.dp))
                when {
                    // Each branch is weighted to fill the space left below the search controls.
                    loading -> SdkLoadingBox(Modifier.weight(1f))
                    blogs.isEmpty() -> SdkCenteredEmptyState(
                        config.emptyTitle,
                        config.emptySubtitle,
                        Modifier.weight(1f),
                    )
                    else -> LazyColumn(Modifier.weight(1f)) {
                        // Row keys prefer slug, then id, then the map's hashCode, so rows keep
                        // their identity across reloads when either field is present.
                        items(
                            blogs,
                            key = { b ->
                                (b["slug"]?.toString() ?: b["id"]?.toString() ?: b.hashCode())
                            },
                        ) { blog ->
                            val onOpen: () -> Unit = {
                                val slug = blog["slug"]?.toString()
                                if (slug != null) {
                                    // With a slug, whatever getBlogPost returns becomes the
                                    // selection. A null result leaves the list on screen.
                                    scope.launch {
                                        selected = withContext(Dispatchers.IO) { api.getBlogPost(slug) }
                                    }
                                } else {
                                    // Without a slug, the list entry itself is shown as the
                                    // detail, with no extra fetch.
                                    selected = blog
                                }
                            }
                            if (itemContent != null) {
                                // Custom row content gets the raw post map and must call onOpen
                                // itself to open the post.
                                itemContent(blog, onOpen)
                            } else {
                                // The default row shows the title, or "Post" when there is none,
                                // and the whole full-width row is clickable.
                                Text(
                                    text = blog["title"]?.toString() ?: "Post",
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(onClick = onOpen)
                                        .padding(vertical = 10.dp),
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
