/*
 * Loads one community's posts on the IO dispatcher, then publishes them to Compose state on the
 * caller's context.
 */
package com.calnoro.smartlinks.ui.community

import androidx.compose.runtime.MutableState
import com.calnoro.smartlinks.network.SmartLinksApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Fetch posts for a community (IO) and update state. */
suspend fun fetchPosts(
    posts: MutableState<List<Map<String, Any?>>>,
    postsLoading: MutableState<Boolean>,
    api: SmartLinksApiClient,
    communityId: Int,
    authToken: MutableState<String?>,
) {
    val list = withContext(Dispatchers.IO) {
        api.getPosts(communityId, authToken.value)
    }
    // Skipped if getPosts throws; the exception propagates and postsLoading keeps its value.
    posts.value = list
    postsLoading.value = false
}
