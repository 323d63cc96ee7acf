/*
 * Typed pieces of a note's content, in order: plain text between markers, and images or documents
 * referenced by file name, which NoteView draws by type.
 */
package com.valmelor.ncnotesonedrive.model

/** A piece of a note's content, as NoteParser.parseContentSegments splits it. */
sealed interface ContentSegment

data class TextSegment(val text: String) : ContentSegment

/** An image kept in images/ beside the .ncnotes file. */
data class ImageSegment(val filename: String) : ContentSegment

/** A document kept in docs/ beside the .ncnotes file. */
data class DocSegment(val filename: String) : ContentSegment
