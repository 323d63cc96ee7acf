/*
 * Opens a picked note file: it remembers the file as the last one opened, downloads it by id and
 * passes the bytes to the activity's loader. It sets the shared loading and picker flags around
 * this work.
 */
package com.valmelor.ncnotesonedrive

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.valmelor.ncnotesonedrive.model.NoteFile

internal suspend fun loadSelectedFile(
    activity: MainActivity,
    file: Pair<String, String>,
    isLoading: MutableState<Boolean>,
    showFilePicker: MutableState<Boolean>,
    noteFile: MutableState<NoteFile?>,
    pendingBytes: MutableState<ByteArray?>,
    showPasswordDialog: MutableState<Boolean>,
    status: MutableState<String>
) {
    var isLoading by isLoading
    var showFilePicker by showFilePicker
    var status by status
    isLoading = true
    showFilePicker = false
    // Clears the old note first, so a failed load shows no stale content.
    noteFile.value = null
    try {
        // This runs before the download, so a file whose download fails is still remembered as the
        // last one opened.
        PreferencesManager.saveLastFile(activity, file.first, file.second)
        val stream = activity.oneDriveRepository.downloadFile(file.first)
            ?: throw Exception("Empty file")
        activity.loadFromBytes(noteFile, pendingBytes, showPasswordDialog, stream.readBytesAndClose())
    } catch (e: Exception) {
        status = "Error: ${e.message}"
    }
    isLoading = false
}
