/*
 * Remembers the id and display name of the last opened note file in its own encrypted preference
 * file, kept apart from the password store, so the pair can be restored or cleared together.
 */
package com.valmelor.ncnotesonedrive

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object PreferencesManager {
    private const val PREFS_NAME = "ncnotesonedrive_prefs"
    private const val KEY_LAST_FILE_ID = "last_file_id"
    private const val KEY_LAST_FILE_NAME = "last_file_name"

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
     * Both keys go into one edit and are applied together asynchronously.
     */
    fun saveLastFile(context: Context, fileId: String, fileName: String) {
        getPrefs(context).edit()
            .putString(KEY_LAST_FILE_ID, fileId)
            .putString(KEY_LAST_FILE_NAME, fileName)
            .apply()
    }

    /**
     * Null when no file was saved or after clearLastFile; loadSelectedFile passes the same id to
     * downloadFile.
     */
    fun getLastFileId(context: Context): String? =
        getPrefs(context).getString(KEY_LAST_FILE_ID, null)

    fun getLastFileName(context: Context): String? =
        getPrefs(context).getString(KEY_LAST_FILE_NAME, null)

    fun clearLastFile(context: Context) {
        getPrefs(context).edit()
            .remove(KEY_LAST_FILE_ID)
            .remove(KEY_LAST_FILE_NAME)
            .apply()
    }
}
