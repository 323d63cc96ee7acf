/*
 * Clears the remembered last file, asks the OneDrive repository for .ncnotes files and stores them
 * in availableFiles, then reports that none exist or opens the file picker.
 */
package com.valmelor.ncnotesonedrive

import androidx.compose.runtime.MutableState

internal suspend fun loadNcNotesFiles(
    activity: MainActivity,
    availableFiles: MutableState<List<Pair<String, String>>>,
    status: MutableState<String>,
    showFilePicker: MutableState<Boolean>
) {
    try {
        // Runs before the search, so the saved last file is cleared even when the lookup throws.
        PreferencesManager.clearLastFile(activity)
        availableFiles.value = activity.oneDriveRepository.findNcNotesFiles()
        if (availableFiles.value.isEmpty()) {
            status.value = "No .ncnotes files found in OneDrive"
        } else {
            showFilePicker.value = true
        }
    } catch (e: Exception) {
        status.value = "Error: ${e.message}"
    }
}
