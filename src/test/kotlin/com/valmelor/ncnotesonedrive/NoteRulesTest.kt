/*
 * Plain JVM tests of the marker splitting and of decrypting the sample drive file, with no
 * activity or local servers.
 */
package com.valmelor.ncnotesonedrive

import com.valmelor.ncnotesonedrive.model.DocSegment
import com.valmelor.ncnotesonedrive.model.ImageSegment
import com.valmelor.ncnotesonedrive.model.TextSegment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NoteRulesTest {
    @Test fun contentSplitsIntoTextImagesAndDocuments() {
        assertEquals(
            listOf(TextSegment("a"), ImageSegment("p q.png"), DocSegment("d.pdf"), TextSegment(" [[IMG:]] b")),
            NoteParser.parseContentSegments("a[[IMG:p q.png]][[DOC:d.pdf]] [[IMG:]] b"))
        // Empty content gives no segments, not one empty text segment.
        assertEquals(emptyList<Any>(), NoteParser.parseContentSegments(""))
    }

    @Test fun decryptOpensTheSampleOnlyWithItsPassword() {
        val bytes = File("stubs/drive/Notes/Notes.ncnotes").readBytes()
        assertThrows(InvalidPasswordException::class.java) { CryptoHelper.decrypt(bytes, "wrong") }
        assertEquals("Welcome", NoteParser.parse(CryptoHelper.decrypt(bytes, "open sesame")).notes[0].title)
    }
}
