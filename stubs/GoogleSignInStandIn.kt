/*
 * STAND-IN: Google Play services' sign-in, which these machines and Robolectric lack (a sign-in
 * service is not rebuilt). Two Robolectric shadows, applied with @Config(shadows = ...), let the
 * community screen's own sign-in code run: the sign-in result names the account that the caller
 * put in the result intent (AccountManager.KEY_ACCOUNT_NAME), and an OAuth token is made from the
 * account's name and the scope asked for. The SDK then exchanges that token at the SmartLinks
 * server (SmartLinksStubServer's social-auth route).
 */
package com.calnoro.smartlinks.stubs

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoogleSignIn::class)
class ShadowGoogleSignIn {
    companion object {
        /** The account named in the result intent, as a completed Task; none named fails it. */
        @JvmStatic
        @Implementation
        fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
            val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
                ?: return Tasks.forException(ApiException(Status.RESULT_INTERNAL_ERROR))
            return Tasks.forResult(GoogleSignInAccount.fromAccount(Account(name, "com.google")))
        }
    }
}

@Implements(GoogleAuthUtil::class)
class ShadowGoogleAuthUtil {
    companion object {
        /** A token for this account and scope: the same pair always gets the same token. */
        @JvmStatic
        @Implementation
        fun getToken(context: Context, account: Account, scope: String): String =
            "stand-in-" + UUID.nameUUIDFromBytes("${account.name} $scope".toByteArray())
    }
}
