package ovh.devcraft.selfupdater.crypto

import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Object which contains utility functions for signing keys
 */
internal object Keys {

    /**
     * Generate a ED25519 keypair
     */
    fun generateEd25519KeyPair(): Pair<PublicKey, PrivateKey> {
        // Throws NoSuchAlgorithmException on runtimes without an Ed25519 provider.
        val keyPairGenerator = KeyPairGenerator.getInstance("Ed25519")
        val keyPair = keyPairGenerator.generateKeyPair()
        return Pair(keyPair.public, keyPair.private)
    }

    /**
     * Convert a base64 string to an ED25519 [PrivateKey]
     *
     * @return Ed25519 [PrivateKey]
     */
    fun base64ToPrivateKey(base64Key: String): PrivateKey {
        // Decoding uses the basic Base64 alphabet, so URL-safe or line-wrapped input throws
        // IllegalArgumentException before any key parsing.
        val keyBytes = Base64.getDecoder().decode(base64Key)
        // Expects PKCS#8 bytes, which is what keyToBase64 yields for a private key from
        // generateEd25519KeyPair.
        val keySpec = PKCS8EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("Ed25519")
        return keyFactory.generatePrivate(keySpec)
    }

    /**
     * Convert a base64 string to an ED25519 [PublicKey]
     *
     * @return Ed25519 [PublicKey]
     */
    fun base64ToPublicKey(base64Key: String): PublicKey {
        val keyBytes = Base64.getDecoder().decode(base64Key)
        // Expects X.509 SubjectPublicKeyInfo bytes, the form keyToBase64 produces for an Ed25519
        // public key.
        val keySpec = X509EncodedKeySpec(keyBytes)
        val keyFactory = KeyFactory.getInstance("Ed25519")
        return keyFactory.generatePublic(keySpec)
    }

    /**
     * Convert [Key] to base64 string
     */
    fun keyToBase64(key: Key) = Base64.getEncoder().encodeToString(key.encoded)
}
