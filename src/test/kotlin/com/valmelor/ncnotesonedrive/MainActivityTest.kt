/*
 * Drives the real MainActivity under Robolectric through Compose test rules. Host provides a
 * temporary copy of stubs/drive served by a local Graph server, plus the account the test sign-in
 * library signs in. Host is the outer rule, so the drive and system properties are ready before
 * the activity starts and are removed after it ends. Tests click and type by visible text, then
 * poll for text to appear, because loading finishes off the test thread.
 */
package com.valmelor.ncnotesonedrive

import android.content.Intent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val host = Host("alice@example.com")
    // The app's coroutines resume on the main thread, as on a device, not on the IO thread that
    // resumed them (the default test dispatcher is unconfined).
    private val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(rule)

    /**
     * A getter, because host.drive is set only in Host.before, after this test object is built.
     */
    private val notes get() = File(host.drive, "Notes/Notes.ncnotes")

    /**
     * Polls for up to 10 s. The sleep gives background work real time between checks, and
     * fetchSemanticsNodes makes a missing node simply false instead of a failed assertion.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        Thread.sleep(20); rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Clears the field first, because the dialog keeps the previous entry and a retry would
     * otherwise append to it.
     */
    private fun unlock(password: String) {
        waitFor("Enter password")
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput(password)
        rule.onNodeWithText("Unlock").performClick()
    }

    private fun signInAndUnlock() {
        rule.onNodeWithText("Sign in").performClick()
        // The sample file's password, the same pair NoteRulesTest decrypts with.
        unlock("open sesame")
        waitFor("Welcome")
    }

    @Test fun startShowsSignedOutScreen() {
        waitFor("Not signed in")
        rule.onNodeWithText("Sign in").assertExists()
    }

    @Test fun cancelledSignInFails() {
        // An empty account makes the test sign-in call onCancel, which the app reports as a failed
        // sign-in.
        System.setProperty("msal.standin.account", "")
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Sign in failed")
    }

    /**
     * The drive holds one .ncnotes file, so sign-in skips the picker and shows the password
     * dialog. A wrong password keeps the dialog open with an error; the right one shows the notes
     * and stores the file.
     */
    @Test fun signInOpensTheOnlyFileAfterTheRightPassword() {
        rule.onNodeWithText("Sign in").performClick()
        unlock("wrong")
        waitFor("Wrong password, try again")
        rule.onNodeWithText("Enter password").assertExists()
        unlock("open sesame")
        waitFor("Shopping")
        rule.onNodeWithText("Enter password").assertDoesNotExist()
        // The stored id is the Graph server's id for the file: its Base64url-encoded path below
        // the drive.
        assertEquals(host.graph.id(notes), PreferencesManager.getLastFileId(rule.activity))
    }

    @Test fun savedPasswordOpensTheFileOnTheNextStart() {
        signInAndUnlock()
        // Recreation rebuilds the activity and its remembered state. The notes return from the
        // stored account and password without a prompt.
        rule.activityRule.scenario.recreate()
        waitFor("Shopping")
        rule.onNodeWithText("Enter password").assertDoesNotExist()
    }

    @Test fun severalFilesOpenThePickerAndTheChoiceIsRemembered() {
        // A second .ncnotes file at the drive root makes the search find two files, so the picker
        // opens.
        notes.copyTo(File(host.drive, "Other.ncnotes"))
        rule.onNodeWithText("Sign in").performClick()
        waitFor("Other.ncnotes")
        rule.onNodeWithText("Other.ncnotes").performClick()
        unlock("open sesame")
        waitFor("Welcome")
        assertEquals("Other.ncnotes", PreferencesManager.getLastFileName(rule.activity))
        rule.onNodeWithText("Choose file").performClick()
        waitFor("Notes.ncnotes")
        rule.onNodeWithText("Notes.ncnotes").performClick()
        // Waits on the stored id, because the same Welcome note is already on screen from the
        // first file. The second file opens without a prompt, since the saved password fits it
        // too.
        rule.waitUntil(10_000) { PreferencesManager.getLastFileId(rule.activity) == host.graph.id(notes) }
        waitFor("Welcome")
    }

    @Test fun forgottenFileIsDroppedAndTheSearchRuns() {
        // An id the drive does not have is dropped, and the search then finds the only file.
        PreferencesManager.saveLastFile(rule.activity, "gone", "Gone.ncnotes")
        signInAndUnlock()
        assertEquals("Notes.ncnotes", PreferencesManager.getLastFileName(rule.activity))
    }

    @Test fun searchKeepsOnlyNcNotesFilesWithAnId() {
        // A separate server on a free port answers every search with three items and everything
        // else with an empty 404.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = """{"value":[{"name":"a.ncnotes"},{"id":"b","name":"b.ncnotes.txt"},{"id":"c","name":"c.ncnotes"}]}"""
            val bytes = if (exchange.requestURI.path.contains("search")) body.toByteArray() else ByteArray(0)
            exchange.sendResponseHeaders(if (bytes.isEmpty()) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // Overrides the address Host.before set, for this test only, since Host sets it again
        // before each test.
        System.setProperty("ncnotes.graph.base", "http://127.0.0.1:${server.address.port}")
        rule.onNodeWithText("Sign in").performClick()
        // The download of c gets an empty answer, which the app shows as this error, while c's id
        // stays stored.
        waitFor("Error: Empty file")
        server.stop(0)
        assertEquals("c", PreferencesManager.getLastFileId(rule.activity))
    }

    @Test fun imageShowsAndDocumentOpensAfterTheTokenExpires() {
        // A file one level above the images folder, used to check that a name containing ../
        // reaches neither the cache map nor the folder above the cache.
        File(host.drive, "Notes/evil.png").writeText("x")
        // Tokens last 2 s, so the document below is fetched after the first token has expired.
        System.setProperty("msal.standin.lifetime", "2000")
        signInAndUnlock()
        rule.waitUntil(10_000) {
            Thread.sleep(20); rule.onAllNodesWithContentDescription("square.png").fetchSemanticsNodes().isNotEmpty()
        }
        val viewModel = ViewModelProvider(rule.activity)[NoteViewModel::class.java]
        // Requested straight through the view model, since no note references this name.
        viewModel.loadImage("../evil.png")
        // Waits out the token lifetime before tapping the document.
        Thread.sleep(2000)
        rule.onNodeWithText("plan.txt").performClick()
        rule.waitUntil(10_000) { Thread.sleep(20); shadowOf(rule.activity).peekNextStartedActivity() != null }
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The URI ends in the docs/ path from file_paths, so the document was saved where the
        // provider exposes it.
        assertEquals("content://com.valmelor.ncnotesonedrive.fileprovider/docs/plan.txt", intent.data.toString())
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertFalse(viewModel.imageCache.value.containsKey("../evil.png"))
        assertFalse(File(rule.activity.cacheDir.parentFile, "evil.png").exists())
    }

    @Test fun signOutReturnsToTheSignedOutScreen() {
        signInAndUnlock()
        rule.onNodeWithText("Sign out").performClick()
        waitFor("Not signed in")
        rule.onNodeWithText("Welcome").assertDoesNotExist()
        // After sign-out the test sign-in keeps no account, so the recreated activity shows the
        // signed-out screen.
        rule.activityRule.scenario.recreate()
        waitFor("Sign in")
    }
}
