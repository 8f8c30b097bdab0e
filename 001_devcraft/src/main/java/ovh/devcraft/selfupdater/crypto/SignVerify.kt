package ovh.devcraft.selfupdater.crypto

import java.io.InputStream
import java.io.InputStreamReader
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

/**
 * Object which contains utility functions for signing/verifying contents
 */
internal object SignVerify {

    /**
     * Compute SHA256 hash of a [InputStream]'s contents
     *
     * @param inputStream a readable [InputStream]
     * @param bufferSize size of internal buffer for hashing, 8KiB by default
     *
     * @return SHA256 hash
     */
    fun computeSHA256(inputStream: InputStream, bufferSize: Int = DEFAULT_BUFFER_SIZE): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(bufferSize)
        var bytesRead: Int

        // read returns -1 only at end of stream; a zero-byte read adds nothing to the digest.
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
            digest.update(buffer, 0, bytesRead)
        }

        return digest.digest()
    }

    /**
     * Convert SHA256 hash bytearray to hexadecimal string
     *
     * @param hash a SHA256 hash as bytearray
     *
     * @return SHA256 hash as hexadecimal string
     */
    fun sha256ToHexString(hash: ByteArray): String {
        // Rejects anything but a SHA-256 digest length, so other digests cannot be formatted here
        // by mistake.
        if (hash.size != 32) {
            throw IllegalArgumentException("hash bytearray isn't 32 bytes long")
        }

        // Each byte gives two lowercase hex digits, so 32 bytes give a 64-character string; a byte
        // of 10 gives "0a".
        return hash.joinToString("") { "%02x".format(it) }
    }

    /**
     * Sign hash with ED25519 using [privateKey]
     *
     * @param hash as bytearray
     * @param privateKey as [PrivateKey] containing an ED25519 private key
     *
     * @return hash signature as bytearray
     */
    fun signHash(hash: ByteArray, privateKey: PrivateKey): ByteArray {
        val signature = Signature.getInstance("Ed25519")
        signature.initSign(privateKey)
        // The 32-byte digest is the message Ed25519 signs, so verifyHash must be given the same
        // digest.
        signature.update(hash)

        return signature.sign()
    }

    /**
     * Verify ED25519 hash signature with its public key
     *
     * @param hash a SHA256 hash as bytearray
     * @param signatureBytes ED25519 signature as bytearray
     * @param publicKey as [PublicKey] containing an ED25519 public key
     *
     * @return true if signature is valid
     */
    fun verifyHash(hash: ByteArray, signatureBytes: ByteArray, publicKey: PublicKey): Boolean {
        val signature = Signature.getInstance("Ed25519")

        // Wrong-length input throws rather than returning false, so callers must handle the
        // exception.
        if (hash.size != 32) {
            throw IllegalArgumentException("hash bytearray isn't 32 bytes long")
        }

        signature.initVerify(publicKey)
        signature.update(hash)

        return signature.verify(signatureBytes)
    }

    /**
     * Verify Manifest contents against signature using public key
     *
     * @param manifestStream [InputStreamReader] containing manifest
     * @param publicKeyBase64 ED25519 public key as base64 string
     *
     * @return true if signature is valid
     */
    fun verifyManifest(manifestStream: InputStreamReader, publicKeyBase64: String): Boolean {
        // The signature covers the SHA-256 of the manifest, not its raw bytes, so signing must
        // hash first as well.
        val (signatureBytes, manifestSignedContent) = parseManifestStream(manifestStream)

        // Hash manifest
        val sha256Manifest = computeSHA256(manifestSignedContent.inputStream())
        // Verify manifest signature
        return verifyHash(sha256Manifest, signatureBytes, Keys.base64ToPublicKey(publicKeyBase64))
    }

    /**
     * Parse manifest contents into bytearray containing signature and another bytearray containing
     * manifest without its signature.
     *
     * @param manifestFile [InputStreamReader] containing manifest
     *
     * @return Pair of bytearray where first is signature and second manifest without signature
     */
    private fun parseManifestStream(manifestFile: InputStreamReader): Pair<ByteArray, ByteArray> {
        val lines = manifestFile.readLines()

        if (lines.isEmpty()) {
            throw IllegalArgumentException("Manifest file is empty")
        }

        // The signature must be the very last line; a trailing blank line makes this check fail.
        val signatureLine = lines.last()

        if (!signatureLine.startsWith("signature=")) {
            throw IllegalArgumentException("Manifest file does not contain a signature")
        }

        // Only the first "signature=" prefix is stripped, so a base64 value keeps any later '='
        // padding.
        val signatureBase64 = signatureLine.substringAfter("signature=")
        val signatureBytes = Base64.getDecoder().decode(signatureBase64)

        // Lines are rejoined with "\n" and no trailing newline, so the signer must hash exactly
        // this form; CRLF endings or a final newline in the signed text change the hash.
        val manifestContent = lines.dropLast(1).joinToString("\n").toByteArray()
        return Pair(signatureBytes, manifestContent)
    }

}
