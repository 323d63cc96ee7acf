/*
 * Loads a notes file into Compose state, trying the remembered file ID first, and clearing that
 * choice and searching OneDrive for .ncnotes files if it fails. A single match is remembered and
 * loaded, while several go to the picker through availableFiles and showFilePicker. Downloaded
 * bytes pass to loadFromBytes along with the note, pending-bytes and password-dialog states.
 */
package com.valmelor.ncnotesonedrive

import androidx.compose.runtime.MutableState
import com.valmelor.ncnotesonedrive.model.NoteFile

/** Loads the saved/only .ncnotes file, or opens the file picker if ambiguous. */
internal suspend fun mainScreenLoadNotes(
    activity: MainActivity,
    isLoading: MutableState<Boolean>, status: MutableState<String>,
    noteFile: MutableState<NoteFile?>, pendingBytes: MutableState<ByteArray?>,
    showPasswordDialog: MutableState<Boolean>,
    availableFiles: MutableState<List<Pair<String, String>>>,
    showFilePicker: MutableState<Boolean>
) {
    isLoading.value = true; status.value = "Loading notes..."
    // The label lets a successful saved-file load skip the search with return@load and still reach
    // the isLoading reset.
    run load@{
        try {
            val savedFileId = PreferencesManager.getLastFileId(activity)
            val savedFileName = PreferencesManager.getLastFileName(activity)
            if (savedFileId != null) {
                status.value = "Loading ${savedFileName ?: "notes"}..."
                // Any failure here, including a null download, clears the saved file and falls
                // through to the search.
                try {
                    val bytes = activity.oneDriveRepository.downloadFile(savedFileId)?.readBytesAndClose()
                    if (bytes != null) { activity.loadFromBytes(noteFile, pendingBytes, showPasswordDialog, bytes); return@load }
                    else throw Exception("Empty file")
                } catch (e: Exception) { PreferencesManager.clearLastFile(activity) }
            } else { status.value = "Searching OneDrive..." }
            val files = activity.oneDriveRepository.findNcNotesFiles()
            when {
                files.isEmpty() -> status.value = "No .ncnotes files found"
                files.size == 1 -> {
                    // The choice is saved before downloading, so it stays remembered even if this
                    // download fails.
                    PreferencesManager.saveLastFile(activity, files[0].first, files[0].second)
                    val bytes = activity.oneDriveRepository.downloadFile(files[0].first)?.readBytesAndClose()
                    if (bytes != null) activity.loadFromBytes(noteFile, pendingBytes, showPasswordDialog, bytes)
                    else throw Exception("Empty file")
                }
                else -> { availableFiles.value = files; showFilePicker.value = true }
            }
        } catch (e: Exception) { status.value = "Error: ${e.message}" }
    }
    // This line runs after a successful load or any exception caught above.
    isLoading.value = false
}
