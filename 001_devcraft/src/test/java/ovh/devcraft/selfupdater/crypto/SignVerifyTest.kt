/*
 * Tests the crypto helpers together: SHA-256 hashing from a stream, Ed25519 signing and
 * verification of a hash, and keys converted to and from base64. It also checks manifest
 * verification, where the signature line covers the hash of the lines before it. The
 * signedManifest helper builds such manifests and is shared with PackageGrabberTest.
 */
package ovh.devcraft.selfupdater.crypto

import java.io.InputStreamReader
import java.security.PrivateKey
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * Signs [lines] the way [SignVerify.verifyManifest] checks them and appends the signature line.
 */
internal fun signedManifest(lines: List<String>, privateKey: PrivateKey): String {
    // The lines are joined without a trailing newline, matching the content that verification
    // hashes.
    val content = lines.joinToString("\n")
    val signature = SignVerify.signHash(SignVerify.computeSHA256(content.byteInputStream()), privateKey)
    return "$content\nsignature=${Base64.getEncoder().encodeToString(signature)}"
}

class SignVerifyTest {
    private val keys = Keys.generateEd25519KeyPair()

    @Test
    fun `a hash signed with a key read back from base64 verifies with the public key read back`() {
        val hash = SignVerify.computeSHA256("abc".byteInputStream())
        // Both keys go through a base64 round trip, so the test catches encoding that loses key
        // data.
        val signature = SignVerify.signHash(hash, Keys.base64ToPrivateKey(Keys.keyToBase64(keys.second)))
        assertTrue(SignVerify.verifyHash(hash, signature, Keys.base64ToPublicKey(Keys.keyToBase64(keys.first))))
    }

    @Test
    fun `sha256 of abc read in small chunks is its known hex digest`() {
        // A buffer of 2 splits "abc" into reads of 2 and 1 bytes, so the digest must accumulate
        // across chunks.
        val hash = SignVerify.computeSHA256("abc".byteInputStream(), bufferSize = 2)
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", SignVerify.sha256ToHexString(hash))
    }

    @Test
    fun `a hash not 32 bytes long throws`() {
        assertFailsWith<IllegalArgumentException> { SignVerify.sha256ToHexString(ByteArray(31)) }
        // A 64-byte signature has the Ed25519 size, so only the 33-byte hash can cause the
        // rejection.
        assertFailsWith<IllegalArgumentException> { SignVerify.verifyHash(ByteArray(33), ByteArray(64), keys.first) }
    }

    @Test
    fun `a manifest changed after signing does not verify`() {
        val manifest = signedManifest(listOf("version=1.0.0", "linux=http://host/p,sha256=aa"), keys.second)
        val publicKey = Keys.keyToBase64(keys.first)
        assertTrue(SignVerify.verifyManifest(InputStreamReader(manifest.byteInputStream()), publicKey))
        // Only the signed content changes, while the old signature line stays, so verification
        // must return false instead of throwing.
        val changed = manifest.replace("1.0.0", "1.0.1")
        assertFalse(SignVerify.verifyManifest(InputStreamReader(changed.byteInputStream()), publicKey))
    }
}
