/*
 * Draws the whole app in Compose: sign-in and sign-out, the notes of the opened file with their
 * text, images and document buttons, and dialogs for choosing a file and entering a password. The
 * UI state lives in remembered MutableStates that are passed into helper functions; those helpers
 * update the states from coroutines in this screen's scope, and Compose redraws on each change. On
 * start, an existing account is restored and its notes are loaded. When a file opens, its parent
 * folder is looked up and handed to NoteViewModel, whose image and document caches NoteView reads
 * and fills on demand.
 */
package com.valmelor.ncnotesonedrive

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.microsoft.identity.client.IAccount
import com.valmelor.ncnotesonedrive.model.DocSegment
import com.valmelor.ncnotesonedrive.model.ImageSegment
import com.valmelor.ncnotesonedrive.model.Note
import com.valmelor.ncnotesonedrive.model.NoteFile
import com.valmelor.ncnotesonedrive.model.TextSegment
import java.io.File
import kotlinx.coroutines.launch

/** MainActivity's screen: holds the states that the helper functions take, and calls them. */
@Composable
fun MainScreen(activity: MainActivity) {
    // Button handlers launch here, so their work is cancelled when MainScreen leaves the
    // composition.
    val scope = rememberCoroutineScope()
    // The factory runs only when no NoteViewModel is stored yet. The model and its caches
    // therefore survive activity recreation, while the remembered states below start over.
    val viewModel = viewModel { NoteViewModel(activity.applicationContext, activity.oneDriveRepository) }
    val account = remember { mutableStateOf<IAccount?>(null) }
    val status = remember { mutableStateOf("Not signed in") }
    val isLoading = remember { mutableStateOf(false) }
    val noteFile = remember { mutableStateOf<NoteFile?>(null) }
    val pendingBytes = remember { mutableStateOf<ByteArray?>(null) }
    val showPasswordDialog = remember { mutableStateOf(false) }
    val passwordInput = remember { mutableStateOf("") }
    val passwordError = remember { mutableStateOf<String?>(null) }
    // Second is the label shown in the picker; the whole pair is handed to loadSelectedFile.
    val availableFiles = remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    val showFilePicker = remember { mutableStateOf(false) }
    // Kept here as well as in the view model, because NoteView keys its image effects on it.
    // Images are therefore requested again once the folder is known.
    var baseFolderId by remember { mutableStateOf<String?>(null) }
    // A single lambda, so the start-up effect and the sign-in button load notes with the same
    // states.
    val loadNotes: suspend () -> Unit = {
        mainScreenLoadNotes(activity, isLoading, status, noteFile, pendingBytes, showPasswordDialog,
            availableFiles, showFilePicker)
    }

    // Keyed on Unit, so it runs once per composition of MainScreen, including again after
    // recreation. initialize completes before the account is looked up.
    LaunchedEffect(Unit) {
        activity.oneDriveRepository.initialize()
        account.value = activity.oneDriveRepository.getExistingAccount()
        if (account.value != null) loadNotes()
    }
    // Images and documents are found beside the opened file, the one remembered as last opened.
    LaunchedEffect(noteFile.value) {
        // Nothing happens while no file is open. The id comes from preferences, not from noteFile,
        // so it is whichever file was last saved there when noteFile changes.
        val fileId = noteFile.value?.let { PreferencesManager.getLastFileId(activity) } ?: return@LaunchedEffect
        // runCatching turns a failed lookup into null. That clears baseFolderId and skips
        // setBaseFolderId instead of ending the effect with an exception.
        baseFolderId = runCatching { activity.oneDriveRepository.getParentFolderId(fileId) }.getOrNull()
            ?.also { viewModel.setBaseFolderId(it) }
    }

    Column(Modifier.fillMaxSize().padding(16.dp).verticalScroll(rememberScrollState())) {
        Text(status.value)
        if (isLoading.value) CircularProgressIndicator()
        if (account.value == null) {
            Button(onClick = {
                scope.launch {
                    // signInAndReport sets account on success; the check right after decides
                    // whether notes load in the same coroutine.
                    signInAndReport(activity, isLoading, account, status)
                    if (account.value != null) loadNotes()
                }
            }) { Text("Sign in") }
        } else {
            Row {
                Button(onClick = {
                    scope.launch { loadNcNotesFiles(activity, availableFiles, status, showFilePicker) }
                }) { Text("Choose file") }
                Button(onClick = { scope.launch { mainScreenSignOut(activity, account, status) } },
                    Modifier.padding(start = 8.dp)) { Text("Sign out") }
            }
            // Each new cache map from the view model recomposes every note. A file shows up once
            // its name is a key in the map.
            val images by viewModel.imageCache.collectAsState()
            val docs by viewModel.docCache.collectAsState()
            // With no file open, no notes are drawn, but the buttons above still show.
            noteFile.value?.notes?.forEach { note ->
                NoteView(note, images, docs, baseFolderId, viewModel, activity)
            }
        }
    }

    if (showFilePicker.value) {
        AlertDialog(
            onDismissRequest = { showFilePicker.value = false },
            title = { Text("Choose a .ncnotes file") },
            text = {
                Column {
                    // Each entry launches loadSelectedFile with its pair. The dialog has no
                    // confirm button, so it closes only by dismissal or through the states the
                    // helper changes.
                    availableFiles.value.forEach { file ->
                        TextButton(onClick = {
                            scope.launch {
                                loadSelectedFile(activity, file, isLoading, showFilePicker, noteFile,
                                    pendingBytes, showPasswordDialog, status)
                            }
                        }) { Text(file.second) }
                    }
                }
            },
            confirmButton = {}
        )
    }

    // Dismissing hides the dialog but keeps pendingBytes and passwordInput, so reopening it shows
    // the last entry for the same bytes.
    if (showPasswordDialog.value) {
        AlertDialog(
            onDismissRequest = { showPasswordDialog.value = false },
            title = { Text("Enter password") },
            text = {
                Column {
                    OutlinedTextField(passwordInput.value, { passwordInput.value = it },
                        label = { Text("Password") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation())
                    passwordError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    submitPassword(activity, pendingBytes, passwordInput, noteFile, showPasswordDialog,
                        passwordError)
                }) { Text("Unlock") }
            }
        )
    }
}

/** A note's title and content: text, images from the image cache, and a button for each document. */
@Composable
private fun NoteView(
    note: Note,
    images: Map<String, File>,
    docs: Map<String, File>,
    baseFolderId: String?,
    viewModel: NoteViewModel,
    activity: MainActivity
) {
    Text(note.title, Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleLarge)
    // The content is split again on every recomposition of a note, for example each time a cache
    // map changes.
    NoteParser.parseContentSegments(note.content).forEach { segment ->
        when (segment) {
            is TextSegment -> Text(segment.text)
            is ImageSegment -> {
                // Keyed on the name and the folder, the load runs once per image and again when
                // the base folder arrives, not on every recomposition.
                LaunchedEffect(segment.filename, baseFolderId) { viewModel.loadImage(segment.filename) }
                images[segment.filename]?.let {
                    AsyncImage(it, contentDescription = segment.filename, modifier = Modifier.fillMaxWidth())
                }
            }
            is DocSegment -> {
                // Remembers a tap until the document is cached. The effect below then opens it and
                // resets the flag, so later cache updates do not open it again.
                var opening by remember { mutableStateOf(false) }
                val file = docs[segment.filename]
                // Example: a tap on an uncached plan.txt sets opening=true while file is null, so
                // nothing opens. When loadDoc adds plan.txt to docCache, file changes, the effect
                // reruns and opens it. If the file is already cached, the change of opening alone
                // reruns the effect.
                LaunchedEffect(opening, file) {
                    if (opening && file != null) { opening = false; activity.openDoc(file) }
                }
                // loadDoc is called on every tap, even when the file is already cached.
                Button(onClick = { opening = true; viewModel.loadDoc(segment.filename) }) { Text(segment.filename) }
            }
        }
    }
}
