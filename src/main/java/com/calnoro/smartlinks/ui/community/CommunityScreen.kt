/*
 * Shows a Compose screen that loads a list of communities, offers Google sign-in, and switches to
 * a single community's posts when one is selected. The list is fetched once on first composition
 * on the IO dispatcher, and a loading box covers the body until it arrives. All screen state lives
 * in remembered MutableState holders. The item and sign-in helpers receive these holders
 * themselves rather than their values. Sign-in runs through an activity-result launcher whose
 * callback passes the Google account to a coroutine in the screen's scope.
 */
package com.calnoro.smartlinks.ui.community

import android.accounts.Account
import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.calnoro.smartlinks.network.SmartLinksApiClient
import com.calnoro.smartlinks.ui.R
import com.calnoro.smartlinks.ui.SmartLinksCustomization
import com.calnoro.smartlinks.ui.common.SdkCenteredEmptyState
import com.calnoro.smartlinks.ui.common.SdkLoadingBox
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun CommunityScreen(
    config: CommunityConfig = CommunityConfig(),
    itemContent: (@Composable (community: Map<String, Any>, onClick: () -> Unit) -> Unit)? =
        SmartLinksCustomization.sessionCommunityItemContent,
    onClose: () -> Unit = {},
) {
    // Kept in remember so one client instance outlives recompositions and is shared by fetching,
    // item clicks and sign-in.
    val api = remember { SmartLinksApiClient() }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val communities = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val posts = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    val selectedCommunity = remember { mutableStateOf<Map<String, Any?>?>(null) }
    val authToken = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    val postsLoading = remember { mutableStateOf(false) }
    val userEmail = remember { mutableStateOf<String?>(null) }

    // The callback returns early on any result code other than RESULT_OK, such as a cancelled
    // picker. It also returns early when the signed-in account carries no Account. Only then does
    // it launch signInWithGoogle in the composition scope, which is cancelled when the screen
    // leaves composition.
    val googleLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        task.addOnSuccessListener { account ->
            val googleAccount: Account = account.account ?: return@addOnSuccessListener
            scope.launch {
                signInWithGoogle(authToken, userEmail, account, context, googleAccount, api, config)
            }
        }
    }

    // Keyed on Unit, so it runs once per entry into composition. The loading flag turns false only
    // after the fetched list has been assigned.
    LaunchedEffect(Unit) {
        communities.value = withContext(Dispatchers.IO) { fetchCommunities(api) }
        loading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(selectedCommunity.value?.get("name")?.toString() ?: config.pageTitle) },
            )
        },
    ) { padding ->
        if (loading.value) {
            SdkLoadingBox(Modifier.fillMaxSize().padding(padding))
        } else if (selectedCommunity.value == null && communities.value.isEmpty()) {
            SdkCenteredEmptyState(
                title = config.emptyTitle,
                subtitle = config.emptySubtitle,
                modifier = Modifier.padding(padding),
            )
        } else {
            Column(modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
                if (authToken.value == null) {
                    // Remembered with context and launcher as keys, so the click lambda is rebuilt
                    // only when either one changes.
                    val onSignIn = remember(context, googleLauncher) {
                        {
                            // Requests an ID token for the web client ID read from string
                            // resources, and also requests the user's email.
                            val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestIdToken(context.getString(R.string.default_web_client_id))
                                .requestEmail()
                                .build()
                            val signInIntent = GoogleSignIn.getClient(context, options).signInIntent
                            @Suppress("DEPRECATION")
                            googleLauncher.launch(signInIntent)
                        }
                    }
                    Button(onClick = onSignIn, modifier = Modifier.fillMaxWidth()) {
                        Text(config.signInLabel)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                } else {
                    // Shows "user" when a token is set but no email was stored.
                    Text("Signed in as ${userEmail.value ?: "user"}")
                    Spacer(modifier = Modifier.height(8.dp))
                }

                // The posts-loading flag is checked before the selection, so the spinner replaces
                // both lists while posts load. weight(1f) gives the list the height left below the
                // sign-in row.
                if (postsLoading.value) {
                    SdkLoadingBox(modifier = Modifier.weight(1f))
                } else if (selectedCommunity.value == null) {
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        // The key falls back from id to name to hashCode. For example,
                        // {"name":"Dev"} with no id gets the key "Dev". LazyColumn requires keys
                        // to be unique within one list.
                        items(communities.value, key = { community -> community["id"]?.toString() ?: community["name"]?.toString() ?: community.hashCode() }) { item ->
                            CommunityItem(item, scope, api, itemContent, selectedCommunity, postsLoading, posts, authToken)
                        }
                    }
                } else {
                    // Clearing the selection returns to the community list. The posts state keeps
                    // its old contents until it is replaced.
                    Button(onClick = { selectedCommunity.value = null }) { Text(config.backToCommunitiesLabel) }
                    Spacer(modifier = Modifier.height(8.dp))
                    LazyColumn(modifier = Modifier.weight(1f)) {
                        items(posts.value, key = { post -> post["id"]?.toString() ?: post["title"]?.toString() ?: post.hashCode() }) { post ->
                            PostItem(post)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Called inside withContext(Dispatchers.IO). loadCommunities gives an empty list when "data" is
 * missing or is not a List. Because of type erasure, the element types are not checked at runtime.
 */
@Suppress("UNCHECKED_CAST")
private suspend fun fetchCommunities(api: SmartLinksApiClient): List<Map<String, Any>> {
    return loadCommunities(api) as List<Map<String, Any>>
}
