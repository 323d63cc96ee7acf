/*
 * Holds an MSAL single-account client, the signed-in account and its access token, and uses them
 * to call Microsoft Graph over one OkHttp client. initialize must run first: until it does,
 * msalApp is null, the sign-in methods return null, and the Graph calls get no token and return an
 * empty list or null. getExistingAccount or signIn fill currentAccount and cachedToken, signOut
 * clears them, and each Graph call asks getAccessToken for a silently refreshed token before
 * sending its request. Downloads hand back open streams that readBytesAndClose consumes and
 * closes.
 */
package com.valmelor.ncnotesonedrive

import android.app.Activity
import android.content.Context
import com.microsoft.identity.client.AcquireTokenParameters
import com.microsoft.identity.client.AcquireTokenSilentParameters
import com.microsoft.identity.client.AuthenticationCallback
import com.microsoft.identity.client.IAccount
import com.microsoft.identity.client.IAuthenticationResult
import com.microsoft.identity.client.ISingleAccountPublicClientApplication
import com.microsoft.identity.client.PublicClientApplication
import com.microsoft.identity.client.exception.MsalException
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * OneDriveRepository wraps MSAL authentication and Microsoft Graph API calls.
 * Supports personal (consumers) Microsoft accounts.
 */
class OneDriveRepository(private val context: Context) {

    /**
     * Null until initialize runs; getExistingAccount and signIn return null while it is unset.
     */
    private var msalApp: ISingleAccountPublicClientApplication? = null
    private var currentAccount: IAccount? = null
    /**
     * Last access token seen. The sign-in paths set it, getAccessToken overwrites it after a
     * successful silent refresh and keeps it when the refresh throws, and signOut clears it.
     */
    private var cachedToken: String? = null
    private val httpClient = OkHttpClient()

    companion object {
        // Requested by every silent and interactive token call in this class.
        val SCOPES = arrayOf("Files.Read", "User.Read")
        // Passed only to the silent calls; the interactive request in signIn sets no authority.
        private const val AUTHORITY = "https://login.microsoftonline.com/consumers"
        // The system property ncnotes.graph.base points it at another server, such as a local stand-in.
        private val GRAPH_BASE get() = System.getProperty("ncnotes.graph.base", "https://graph.microsoft.com/v1.0")
    }

    /**
     * Runs on the IO dispatcher because this overload builds the client synchronously from the raw
     * auth_config resource.
     */
    suspend fun initialize() = withContext(Dispatchers.IO) {
        msalApp = PublicClientApplication.createSingleAccountPublicClientApplication(
            context,
            R.raw.auth_config
        )
    }

    suspend fun getExistingAccount(): IAccount? = withContext(Dispatchers.IO) {
        val app = msalApp ?: return@withContext null
        try {
            // The single-account client reports at most one signed-in account; with none there is
            // nothing to refresh.
            val account = app.currentAccount?.currentAccount ?: return@withContext null
            // Try to acquire token silently for the signed-in account
            val silentParams = AcquireTokenSilentParameters.Builder()
                .forAccount(account)
                .fromAuthority(AUTHORITY)
                .withScopes(SCOPES.toList())
                .build()
            val result = app.acquireTokenSilent(silentParams)
            // Set before the token is checked, so a null token leaves currentAccount set while the
            // method returns null.
            currentAccount = account
            cachedToken = result?.accessToken
            if (cachedToken != null) account else null
        } catch (e: Exception) {
            // Any failure in the silent call counts as not signed in.
            null
        }
    }

    /**
     * Runs on Main because the interactive flow starts from the activity; the blocking MSAL calls
     * are moved to IO.
     */
    suspend fun signIn(activity: Activity): IAccount? = withContext(Dispatchers.Main) {
        val app = msalApp ?: return@withContext null

        // First try silent sign-in using cached token
        try {
            val existing = withContext(Dispatchers.IO) {
                app.currentAccount?.currentAccount
            }
            if (existing != null) {
                val result = withContext(Dispatchers.IO) {
                    // This overload names no account; the client uses its current account.
                    app.acquireTokenSilent(
                        SCOPES,
                        AUTHORITY
                    )
                }
                if (result?.accessToken != null) {
                    currentAccount = existing
                    cachedToken = result.accessToken
                    return@withContext existing
                }
            }
        } catch (_: Exception) { /* fall through to interactive */ }

        // Interactive sign-in
        suspendCancellableCoroutine { continuation ->
            val callback = object : AuthenticationCallback {
                // State is stored before resuming, so the caller sees currentAccount and
                // cachedToken already set.
                override fun onSuccess(result: IAuthenticationResult) {
                    currentAccount = result.account
                    cachedToken = result.accessToken
                    continuation.resume(result.account) {}
                }

                // Error and cancel both resume with null, so the caller cannot tell them apart.
                override fun onError(exception: MsalException) {
                    continuation.resume(null) {}
                }

                override fun onCancel() {
                    continuation.resume(null) {}
                }
            }

            val params = AcquireTokenParameters.Builder()
                .startAuthorizationFromActivity(activity)
                .withScopes(SCOPES.toList())
                .withCallback(callback)
                .build()

            app.acquireToken(params)
        }
    }

    /**
     * Local state is cleared even when msalApp is null.
     */
    suspend fun signOut() = withContext(Dispatchers.IO) {
        msalApp?.signOut()
        currentAccount = null
        cachedToken = null
    }

    /**
     * Get the current access token. MSAL's silent call gives the cached token while it is valid and
     * a refreshed one after it expires; if that fails, the token from the last sign-in is kept.
     */
    private fun getAccessToken(): String? {
        // No dispatcher switch here; every caller invokes it inside withContext(Dispatchers.IO)
        // because the silent call blocks.
        val app = msalApp
        // With no account, e.g. after signOut, no refresh is tried and the cached value, then
        // null, is returned.
        if (app != null && currentAccount != null) {
            try {
                cachedToken = app.acquireTokenSilent(SCOPES, AUTHORITY).accessToken
            } catch (_: Exception) {}
        }
        return cachedToken
    }

    /**
     * Builds a plain GET carrying the bearer token; each Graph call passes its own URL.
     */
    private fun graphRequest(url: String, token: String): Request {
        return Request.Builder()
            .url(url)
            .addHeader("Authorization", "Bearer $token")
            .build()
    }

    /**
     * Search OneDrive for all .ncnotes files using Graph search API
     */
    suspend fun findNcNotesFiles(): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        // No token yields an empty list, so a signed-out user sees no files rather than an error.
        val token = getAccessToken() ?: return@withContext emptyList()
        // The dollar sign is escaped so Kotlin sends the literal $select query option.
        val url = "$GRAPH_BASE/me/drive/root/search(q='.ncnotes')?\$select=id,name,parentReference"
        // The HTTP status is not checked; an error body without a "value" array gives an empty
        // list.
        val response = httpClient.newCall(graphRequest(url, token)).execute()
        val json = JSONObject(response.body?.string() ?: return@withContext emptyList())
        val values = json.optJSONArray("value") ?: return@withContext emptyList()

        val files = mutableListOf<Pair<String, String>>()
        for (i in 0 until values.length()) {
            val item = values.getJSONObject(i)
            val name = item.optString("name")
            // Search results can match the text outside the name's end, so only names ending
            // exactly in ".ncnotes" are kept; the check is case-sensitive, so "a.NCNOTES" is
            // dropped.
            if (name.endsWith(".ncnotes")) {
                val id = item.optString("id")
                // optString gives "" for a missing id, so such items are skipped; each pair is
                // (id, name).
                if (id.isNotEmpty()) {
                    files.add(id to name)
                }
            }
        }
        files
    }

    /**
     * Download a file by item ID and return an InputStream
     */
    suspend fun downloadFile(fileId: String): InputStream? = withContext(Dispatchers.IO) {
        val token = getAccessToken() ?: return@withContext null
        val url = "$GRAPH_BASE/me/drive/items/$fileId/content"
        val response = httpClient.newCall(graphRequest(url, token)).execute()
        // On success the caller owns the stream and must close it, e.g. via readBytesAndClose; on
        // failure the response is closed here.
        if (response.isSuccessful) {
            response.body?.byteStream()
        } else {
            response.close()
            null
        }
    }

    /**
     * Download a file using its path relative to a parent folder
     */
    suspend fun downloadFileByPath(baseFolderId: String, relativePath: String): InputStream? =
        withContext(Dispatchers.IO) {
            val token = getAccessToken() ?: return@withContext null
            // Only spaces are escaped, and slashes stay as path separators: "img dir/a b.png"
            // becomes "img%20dir/a%20b.png".
            val encoded = relativePath.replace(" ", "%20")
            // The colon syntax addresses an item by its path below the folder with id
            // baseFolderId.
            val url = "$GRAPH_BASE/me/drive/items/$baseFolderId:/$encoded:/content"
            val response = httpClient.newCall(graphRequest(url, token)).execute()
            if (response.isSuccessful) {
                response.body?.byteStream()
            } else {
                response.close()
                null
            }
        }

    /**
     * Get the parent folder ID of a file
     */
    suspend fun getParentFolderId(fileId: String): String? = withContext(Dispatchers.IO) {
        val token = getAccessToken() ?: return@withContext null
        val url = "$GRAPH_BASE/me/drive/items/$fileId?\$select=parentReference"
        val response = httpClient.newCall(graphRequest(url, token)).execute()
        val json = JSONObject(response.body?.string() ?: return@withContext null)
        val parentRef = json.optJSONObject("parentReference") ?: return@withContext null
        // optString returns "" when the parent has no id, so the result can be an empty string
        // rather than null.
        parentRef.optString("id")
    }
}

/** Reads a stream from downloadFile to the end off the main thread, and closes it. */
internal suspend fun InputStream.readBytesAndClose(): ByteArray = withContext(Dispatchers.IO) { use { it.readBytes() } }
