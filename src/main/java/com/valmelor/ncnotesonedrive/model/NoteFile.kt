package com.valmelor.ncnotesonedrive.model

/** A decrypted .ncnotes file, as NoteParser.parse reads it: {"notes": [{"title": …, "content": …}]}. */
data class NoteFile(val notes: List<Note> = emptyList())

/** One note; its content may hold [[IMG:name]] and [[DOC:name]] markers. */
data class Note(val title: String = "", val content: String = "")
