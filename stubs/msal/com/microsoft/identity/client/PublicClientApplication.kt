// A plain stand-in for Microsoft's sign-in library (MSAL), which needs a browser and Microsoft's
// servers: only what the app calls. The interactive sign-in signs in the account named by the
// system property msal.standin.account, and is cancelled when that is empty. As MSAL's cache does,
// the signed-in account is kept in the app's storage. A token ends with its expiry time (ms), after
// msal.standin.lifetime ms (an hour by default); the silent calls hand out a fresh one.
package com.microsoft.identity.client

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.microsoft.identity.client.exception.MsalException
import org.json.JSONObject

interface IAccount { val username: String }

interface ICurrentAccountResult { val currentAccount: IAccount? }

interface IAuthenticationResult {
    val accessToken: String
    val account: IAccount
}

interface AuthenticationCallback {
    fun onSuccess(result: IAuthenticationResult)
    fun onError(exception: MsalException)
    fun onCancel()
}

class AcquireTokenSilentParameters private constructor() {
    class Builder {
        /**
         * Account, authority and scopes are ignored here; MSAL uses them to pick and scope the
         * token.
         */
        fun forAccount(account: IAccount) = this
        fun fromAuthority(authority: String) = this
        fun withScopes(scopes: List<String>) = this
        fun build() = AcquireTokenSilentParameters()
    }
}

class AcquireTokenParameters private constructor(val callback: AuthenticationCallback) {
    class Builder {
        private lateinit var callback: AuthenticationCallback
        fun startAuthorizationFromActivity(activity: Activity) = this
        fun withScopes(scopes: List<String>) = this
        fun withCallback(callback: AuthenticationCallback) = apply { this.callback = callback }
        fun build() = AcquireTokenParameters(callback)
    }
}

interface ISingleAccountPublicClientApplication {
    val currentAccount: ICurrentAccountResult
    fun acquireToken(parameters: AcquireTokenParameters)
    fun acquireTokenSilent(parameters: AcquireTokenSilentParameters): IAuthenticationResult
    fun acquireTokenSilent(scopes: Array<String>, authority: String): IAuthenticationResult
    fun signOut(): Boolean
}

class PublicClientApplication private constructor(context: Context, private val clientId: String) :
    ISingleAccountPublicClientApplication {
    private val store = context.getSharedPreferences("msal_standin", Context.MODE_PRIVATE)

    private class Account(override val username: String) : IAccount
    private inner class Result(override val account: IAccount) : IAuthenticationResult {
        override val accessToken = "standin-$clientId-${account.username}-" +
            (System.currentTimeMillis() + System.getProperty("msal.standin.lifetime", "3600000").toLong())
    }

    private fun signedIn(): IAccount? = store.getString("username", null)?.let(::Account)

    override val currentAccount: ICurrentAccountResult
        get() = object : ICurrentAccountResult { override val currentAccount = signedIn() }

    override fun acquireToken(parameters: AcquireTokenParameters) {
        val username = System.getProperty("msal.standin.account").orEmpty()
        Handler(Looper.getMainLooper()).post {
            if (username.isEmpty()) return@post parameters.callback.onCancel()
            store.edit().putString("username", username).apply()
            parameters.callback.onSuccess(Result(Account(username)))
        }
    }

    override fun acquireTokenSilent(parameters: AcquireTokenSilentParameters) =
        acquireTokenSilent(emptyArray(), "")

    /**
     * Every silent call issues a new token with a new expiry, whereas MSAL returns its cached
     * token while that token is still valid.
     */
    override fun acquireTokenSilent(scopes: Array<String>, authority: String): IAuthenticationResult =
        Result(signedIn() ?: throw MsalException("No account is signed in"))

    override fun signOut(): Boolean {
        store.edit().remove("username").apply()
        return true
    }

    companion object {
        /** Reads the configuration (res/raw/auth_config.json) for its client_id. */
        fun createSingleAccountPublicClientApplication(context: Context, configFileResourceId: Int):
            ISingleAccountPublicClientApplication {
            // Only client_id is read, whereas MSAL reads and checks the rest of the configuration,
            // such as the redirect URI and account mode, and fails on a bad one.
            val config = context.resources.openRawResource(configFileResourceId).bufferedReader().use { it.readText() }
            return PublicClientApplication(context.applicationContext, JSONObject(config).getString("client_id"))
        }
    }
}
