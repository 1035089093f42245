/*
 * Runs two blocking steps in order on the IO dispatcher: a Google token request for the given
 * account, then the API exchange whose response supplies the session token.
 */
package com.calnoro.smartlinks.ui.community

import android.accounts.Account
import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.calnoro.smartlinks.network.SmartLinksApiClient
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sign in with Google: get an OAuth access token via GoogleAuthUtil, exchange it with the API,
 * update auth state.
 */
suspend fun signInWithGoogle(
    authToken: MutableState<String?>,
    userEmail: MutableState<String?>,
    account: GoogleSignInAccount,
    context: Context,
    googleAccount: Account,
    api: SmartLinksApiClient,
    config: CommunityConfig,
) {
    try {
        val accessToken = withContext(Dispatchers.IO) {
            GoogleAuthUtil.getToken(
                context,
                googleAccount,
                "oauth2:profile email",
            )
        }
        val result = withContext(Dispatchers.IO) {
            api.socialAuth("google", accessToken, config.firebaseProject)
        }
        // Prefers the token key and falls back to access_token; a null result, or one with neither
        // key, sets authToken to null.
        authToken.value = (result?.get("token") ?: result?.get("access_token"))?.toString()
        userEmail.value = account.email
    } catch (e: Exception) {
        // A failure in either step is only logged, so authToken and userEmail keep their prior
        // values.
        Log.e("CommunityScreen", "Google sign-in failed", e)
    }
}
