/*
 * The rows of the community screen: a community, whose click selects it and loads its posts
 * (SelectCommunity), drawn by the host's item content when set; and a post.
 */
package com.calnoro.smartlinks.ui.community

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.calnoro.smartlinks.network.SmartLinksApiClient
import kotlinx.coroutines.CoroutineScope

/**
 * Draws a single community row and builds the click handler that selects it.
 */
@Composable
fun CommunityItem(
    item: Map<String, Any>,
    scope: CoroutineScope,
    api: SmartLinksApiClient,
    itemContent: (@Composable (community: Map<String, Any>, onClick: () -> Unit) -> Unit)?,
    selectedCommunity: MutableState<Map<String, Any?>?>,
    postsLoading: MutableState<Boolean>,
    posts: MutableState<List<Map<String, Any?>>>,
    authToken: MutableState<String?>,
) {
    // The handler is remembered per item and rebuilt only when item changes; the scope and states
    // it captures come from the composition that built it.
    val onClick = remember(item) {
        // The id is read as any Number, so a JSON 11 that arrives as 11.0 still becomes 11; a
        // missing or non-numeric id gives null.
        SelectCommunity(selectedCommunity, item, (item["id"] as? Number)?.toInt(), postsLoading, scope, posts, api, authToken)
    }
    if (itemContent != null) {
        // The host's content draws the whole row and decides when to call onClick.
        itemContent(item, onClick)
    } else {
        Column(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp)) {
            // A missing name shows as "Community", and the description line is left out when it is
            // absent.
            Text(item["name"]?.toString() ?: "Community", style = MaterialTheme.typography.titleMedium)
            item["description"]?.let { Text(it.toString(), style = MaterialTheme.typography.bodySmall) }
        }
    }
}

@Composable
fun PostItem(post: Map<String, Any?>) {
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        // A post without a title shows as "Post", and its content line is left out when absent.
        Text(post["title"]?.toString() ?: "Post", style = MaterialTheme.typography.titleMedium)
        post["content"]?.let { Text(it.toString(), style = MaterialTheme.typography.bodyMedium) }
    }
}
