/*
 * Turns note JSON into a NoteFile with Gson. It also splits note text into an ordered list of
 * text, image and document segments by scanning for [[IMG:name]] and [[DOC:name]] markers.
 */
package com.valmelor.ncnotesonedrive

import com.google.gson.Gson
import com.valmelor.ncnotesonedrive.model.ContentSegment
import com.valmelor.ncnotesonedrive.model.DocSegment
import com.valmelor.ncnotesonedrive.model.ImageSegment
import com.valmelor.ncnotesonedrive.model.NoteFile
import com.valmelor.ncnotesonedrive.model.TextSegment

object NoteParser {
    private val gson = Gson()

    fun parse(json: String): NoteFile = gson.fromJson(json, NoteFile::class.java)

    fun parseContentSegments(content: String): List<ContentSegment> {
        val segments = mutableListOf<ContentSegment>()
        // The name runs up to the first ']', so a name cannot contain one, and an empty name does
        // not match.
        val regex = Regex("""\[\[(IMG|DOC):([^\]]+)]]""")
        var lastEnd = 0

        regex.findAll(content).forEach { match ->
            if (match.range.first > lastEnd) {
                segments.add(TextSegment(content.substring(lastEnd, match.range.first)))
            }
            when (match.groupValues[1]) {
                "IMG" -> segments.add(ImageSegment(match.groupValues[2]))
                "DOC" -> segments.add(DocSegment(match.groupValues[2]))
            }
            // range.last is inclusive, hence the +1; for example "a[[IMG:x]]b" gives Text "a",
            // Image "x", Text "b", while empty content gives an empty list and adjacent markers
            // add no empty text between them.
            lastEnd = match.range.last + 1
        }

        if (lastEnd < content.length) {
            segments.add(TextSegment(content.substring(lastEnd)))
        }

        return segments
    }
}
