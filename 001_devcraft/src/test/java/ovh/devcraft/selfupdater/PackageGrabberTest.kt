/*
 * Tests PackageGrabber against a real HttpServer on a free loopback port. The server starts when
 * the test instance is built and is stopped after each test. Manifest tests serve a two-line
 * manifest, signed by the helper from SignVerifyTest, and collect what
 * checkForUpdateSignedManifest emits. Download tests serve bytes at /package and check the written
 * file, the last progress value and the completion block.
 */
package ovh.devcraft.selfupdater

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.PrivateKey
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import ovh.devcraft.selfupdater.crypto.Keys
import ovh.devcraft.selfupdater.crypto.signedManifest

class PackageGrabberTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val baseUrl = "http://127.0.0.1:${server.address.port}"
    private val grabber = PackageGrabber(NoopLogger())
    private val keys = Keys.generateEd25519KeyPair()
    /**
     * The list outlives a thrown flow, so a test can assert that nothing was emitted before the
     * failure.
     */
    private val emitted = mutableListOf<UpdateManifest>()
    /**
     * It is lazy, so only the tests that use it create the file, and its bytes 9,9 show whether a
     * download replaced it.
     */
    private val existing by lazy { createTempDirectory().resolve("package.bin").toFile().apply { writeBytes(byteArrayOf(9, 9)) } }

    @AfterTest
    fun stopServer() = server.stop(0)

    /** A [length] of 0 sends the body chunked, with no Content-Length header. */
    private fun serve(path: String, body: ByteArray, status: Int = 200, length: Long = body.size.toLong()) {
        server.createContext(path) { exchange ->
            exchange.sendResponseHeaders(status, length)
            exchange.responseBody.use { it.write(body) }
        }
    }

    private fun checkManifest(version: String, signingKey: PrivateKey) {
        // The sha256 value is never compared here; it only has to be present for parsing to
        // succeed.
        val lines = listOf("version=$version", "linux=$baseUrl/package,sha256=aa")
        serve("/manifest", signedManifest(lines, signingKey).toByteArray())
        runBlocking {
            // The expected key is always keys.first, so signing with any other private key must
            // fail verification.
            grabber.checkForUpdateSignedManifest("$baseUrl/manifest", Keys.keyToBase64(keys.first)).toList(emitted)
        }
    }

    @Test
    fun `a manifest signed with the key handed in is emitted`() {
        checkManifest("1.10.0", keys.second)
        assertEquals(listOf("1.10.0"), emitted.map { it.version })
    }

    @Test
    fun `a manifest signed with another key throws and emits nothing`() {
        assertFailsWith<IllegalStateException> { checkManifest("1.0.0", Keys.generateEd25519KeyPair().second) }
        assertTrue(emitted.isEmpty())
    }

    @Test
    fun `a version not formatted as x_x_x throws`() {
        // "1.2" has two parts instead of three, so it is rejected even though the signature is
        // valid.
        assertFailsWith<IllegalArgumentException> { checkManifest("1.2", keys.second) }
    }

    @Test
    fun `download writes the served bytes, reports them all and runs the completion block`() {
        // The byte values wrap every 256, so a chunk written at the wrong offset changes the file
        // contents.
        val body = ByteArray(100_000) { it.toByte() }
        serve("/package", body)
        // The "update" directory does not exist yet, so the download has to create the parent
        // path.
        val target = createTempDirectory().resolve("update/package.bin").toFile()
        var completed = false
        val progress = runBlocking {
            grabber.downloadUpdateAndRun("$baseUrl/package", target.absolutePath) { completed = true }.toList()
        }
        assertContentEquals(body, target.readBytes())
        // A known length of 100000 gives a total and a count of 100000, and 100 percent.
        assertEquals(DownloadProgress(body.size.toLong(), body.size.toLong(), 100), progress.last())
        assertTrue(completed)
    }

    private fun downloadOverExisting() =
        runBlocking { grabber.downloadUpdateAndRun("$baseUrl/package", existing.absolutePath) {}.toList() }

    @Test
    fun `download with no length header replaces an existing file and reports 0 percent`() {
        serve("/package", byteArrayOf(1, 2, 3), length = 0)
        // With a chunked body the total stays 0 while 3 bytes are counted, and the percent is 0
        // instead of a division by zero.
        assertEquals(DownloadProgress(0, 3, 0), downloadOverExisting().last())
        assertContentEquals(byteArrayOf(1, 2, 3), existing.readBytes())
    }

    @Test
    fun `download of an error status throws and keeps the existing file`() {
        serve("/package", "not found".toByteArray(), status = 404)
        assertFailsWith<IllegalStateException> { downloadOverExisting() }
        // A failing status leaves the existing file as it was, with the same bytes 9,9.
        assertContentEquals(byteArrayOf(9, 9), existing.readBytes())
    }
}
