/*
 * Downloads the images and documents a note refers to from the images/ and docs/ subfolders of a
 * base folder into the app cache directory. It publishes filename-to-file maps as state flows for
 * the UI. setBaseFolderId must be called first, because until then both load calls return without
 * doing anything. Each load runs in viewModelScope, skips names that are already in its map and
 * drops any failure without a message.
 */
package com.valmelor.ncnotesonedrive

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NoteViewModel(
    private val context: Context,
    private val oneDriveRepository: OneDriveRepository
) : ViewModel() {

    private val _imageCache = MutableStateFlow<Map<String, File>>(emptyMap())
    val imageCache: StateFlow<Map<String, File>> = _imageCache

    private val _docCache = MutableStateFlow<Map<String, File>>(emptyMap())
    val docCache: StateFlow<Map<String, File>> = _docCache

    private var baseFolderId: String? = null

    fun setBaseFolderId(id: String) {
        baseFolderId = id
    }

    /**
     * Resolves the name under cacheDir after canonicalisation and returns null if the result lands
     * outside it, as "../x" or "a/../../y" would. Images and docs share this one directory, so an
     * image and a doc with the same name map to the same file.
     */
    private fun cacheFileFor(filename: String): File? {
        val base = context.cacheDir.canonicalFile
        val file = File(base, filename).canonicalFile
        return if (file.path.startsWith(base.path + File.separator)) file else null
    }

    fun loadImage(filename: String) {
        if (_imageCache.value.containsKey(filename)) return
        val folderId = baseFolderId ?: return

        viewModelScope.launch {
            try {
                val cacheFile = cacheFileFor(filename) ?: return@launch
                val stream = oneDriveRepository.downloadFileByPath(folderId, "images/$filename") ?: return@launch
                withContext(Dispatchers.IO) { stream.use { cacheFile.outputStream().use { out -> it.copyTo(out) } } }
                // The entry is added only after the copy finishes, so observers never see a partly
                // written file.
                _imageCache.value = _imageCache.value + (filename to cacheFile)
            } catch (_: Exception) {}
        }
    }

    fun loadDoc(filename: String) {
        if (_docCache.value.containsKey(filename)) return
        val folderId = baseFolderId ?: return

        viewModelScope.launch {
            try {
                val cacheFile = cacheFileFor(filename) ?: return@launch
                val stream = oneDriveRepository.downloadFileByPath(folderId, "docs/$filename") ?: return@launch
                withContext(Dispatchers.IO) { stream.use { cacheFile.outputStream().use { out -> it.copyTo(out) } } }
                _docCache.value = _docCache.value + (filename to cacheFile)
            } catch (_: Exception) {}
        }
    }
}
