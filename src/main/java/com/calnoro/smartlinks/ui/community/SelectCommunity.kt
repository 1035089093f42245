/*
 * A click handler object that records the chosen community. When it has an id, it also raises the
 * loading flag and launches fetchPosts in the supplied scope, which later clears that flag.
 */
package com.calnoro.smartlinks.ui.community

import androidx.compose.runtime.MutableState
import com.calnoro.smartlinks.network.SmartLinksApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Select community and start fetching posts (lambda for onClick). */
internal class SelectCommunity(
    private val selectedCommunity: MutableState<Map<String, Any?>?>,
    private val community: Map<String, Any?>,
    private val id: Int?,
    private val postsLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val posts: MutableState<List<Map<String, Any?>>>,
    private val api: SmartLinksApiClient,
    private val authToken: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedCommunity.value = community
        // A null id still selects the community but starts no fetch and leaves loading untouched.
        id?.let { communityId ->
            postsLoading.value = true
            scope.launch {
                fetchPosts(posts, postsLoading, api, communityId, authToken)
            }
        }
    }
}
