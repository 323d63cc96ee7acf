/*
 * Hosts the Compose screen and owns the single OneDriveRepository that the screen and its view
 * model share. It also turns downloaded bytes either into shown notes or into a password prompt,
 * and hands downloaded documents to a viewer activity.
 */
package com.valmelor.ncnotesonedrive

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.valmelor.ncnotesonedrive.model.NoteFile
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Lazy, so applicationContext is read only after the activity is attached. MainScreen passes
     * this same instance to NoteViewModel.
     */
    val oneDriveRepository by lazy { OneDriveRepository(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { MainScreen(this) } }
    }

    /**
     * Shows the notes of a downloaded file when the saved password opens it; a saved password that
     * no longer fits is forgotten. Otherwise the bytes wait in pendingBytes for the password dialog.
     */
    fun loadFromBytes(
        noteFile: MutableState<NoteFile?>,
        pendingBytes: MutableState<ByteArray?>,
        showPasswordDialog: MutableState<Boolean>,
        bytes: ByteArray
    ) {
        PasswordManager.getPassword(this)?.let { password ->
            try {
                // Only InvalidPasswordException is caught here; any other failure from decrypt or
                // parse reaches the caller.
                noteFile.value = NoteParser.parse(CryptoHelper.decrypt(bytes, password))
                return
            } catch (e: InvalidPasswordException) {
                // Clearing it means a stale password is not tried again on the next start, and the
                // dialog below asks for a new one.
                PasswordManager.clearPassword(this)
            }
        }
        pendingBytes.value = bytes
        showPasswordDialog.value = true
    }

    /** Opens a downloaded document in a viewer, through the FileProvider of R.xml.file_paths. */
    fun openDoc(file: File) {
        // The authority must match the provider declared in the manifest, and the file must lie
        // under one of its paths, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        // The provider derives the MIME type from the file extension. The read grant lets the
        // viewer open the content URI without any storage permission.
        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(uri, contentResolver.getType(uri))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }
}
