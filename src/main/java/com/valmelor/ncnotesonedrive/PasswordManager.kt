/*
 * Keeps one password string in an encrypted preference file; get, save and clear each reopen that
 * file through getPrefs.
 */
package com.valmelor.ncnotesonedrive

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Stores the notes password in EncryptedSharedPreferences (AES256-GCM master key).
 */
object PasswordManager {
    private const val PREFS_NAME = "noteclaude_secure_prefs"
    private const val KEY_PASSWORD = "notes_password"

    /**
     * Builds the master key and the prefs on every call. Key names are encrypted deterministically
     * with AES256-SIV, so lookups by name still work, and values are encrypted with AES256-GCM.
     */
    private fun getPrefs(context: Context) =
        EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )

    /**
     * Null when nothing was saved, or after clearPassword.
     */
    fun getPassword(context: Context): String? =
        getPrefs(context).getString(KEY_PASSWORD, null)

    fun savePassword(context: Context, password: String) {
        getPrefs(context).edit().putString(KEY_PASSWORD, password).apply()
    }

    fun clearPassword(context: Context) {
        getPrefs(context).edit().remove(KEY_PASSWORD).apply()
    }
}
