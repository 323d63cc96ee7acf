/*
 * Decrypts the held file bytes with the typed password, keeps that password, parses the plaintext
 * into noteFile and closes the dialog.
 */
package com.valmelor.ncnotesonedrive

import androidx.compose.runtime.MutableState
import com.valmelor.ncnotesonedrive.model.NoteFile

internal fun submitPassword(
    activity: MainActivity,
    pendingBytes: MutableState<ByteArray?>,
    passwordInput: MutableState<String>,
    noteFile: MutableState<NoteFile?>,
    showPasswordDialog: MutableState<Boolean>,
    passwordError: MutableState<String?>
) {
    try {
        // pendingBytes must be set first; if it is null, the resulting NullPointerException lands
        // in the generic error branch.
        val decrypted = CryptoHelper.decrypt(pendingBytes.value!!, passwordInput.value)
        // Reached only after decryption succeeds, so a rejected password is not saved here.
        PasswordManager.savePassword(activity, passwordInput.value)
        noteFile.value = NoteParser.parse(decrypted)
        showPasswordDialog.value = false
        passwordError.value = null
    } catch (e: InvalidPasswordException) {
        passwordError.value = "Wrong password, try again"
    } catch (e: Exception) {
        passwordError.value = "Error: ${e.message}"
    }
}
