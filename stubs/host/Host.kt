// The host side of the stand-ins, for the tests and the start command: installs the keystore
// stand-in, serves a copy of a drive folder with the Graph stand-in (ncnotes.graph.base points the
// app at it), and names the account that the sign-in stand-in signs in (msal.standin.account).
package stubs

import java.io.File
import java.nio.file.Files
import java.security.Security
import org.junit.rules.ExternalResource

class Host(private val account: String, private val source: File = File("stubs/drive")) : ExternalResource() {
    lateinit var drive: File
    lateinit var graph: GraphStub

    override fun before() {
        Security.removeProvider("AndroidKeyStore")
        Security.addProvider(FakeAndroidKeyStore())
        drive = Files.createTempDirectory("drive").toFile().also { source.copyRecursively(it) }
        graph = GraphStub(drive)
        System.setProperty("ncnotes.graph.base", graph.base)
        System.setProperty("msal.standin.account", account)
        System.clearProperty("msal.standin.lifetime")
    }

    override fun after() {
        graph.stop()
        drive.deleteRecursively()
    }
}
