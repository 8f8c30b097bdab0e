package ovh.devcraft.selfupdater

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.http.HttpHeaders

import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStreamReader

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onCompletion

import ovh.devcraft.selfupdater.crypto.SignVerify

/**
 * Downloads packages
 */
class PackageGrabber(
    private val logger: NoopLogger,
) {
    private fun createHttpClientManifest() = HttpClient(OkHttp)

    /**
     * Downloads a package and runs the given block once the download flow completes.
     *
     * @param downloadUrl the url of the package to download
     * @param finalTargetAbsolutePath the absolute path the package is saved to
     * @param runOnCompletion a block that is run after the download completes
     */
    internal fun downloadUpdateAndRun(
        downloadUrl: String,
        finalTargetAbsolutePath: String,
        appendNoCacheParameter: Boolean = true,
        runOnCompletion: suspend FlowCollector<DownloadProgress>.() -> Unit
    ): Flow<DownloadProgress> {
        // parentFile is null for a bare file name, so the path must have a parent directory.
        File(finalTargetAbsolutePath).parentFile.mkdirs()
        return DownloadUtils.createDownloadFlow(
            downloadUrl,
            finalTargetAbsolutePath,
            appendNoCacheParameter = appendNoCacheParameter
        ).onCompletion {
            // Runs on completion whether the download succeeds, fails or is cancelled.
            withContext(Dispatchers.IO) { runOnCompletion() }
        }
    }

    /**
     * Checks for signed updates.
     *
     * @param manifestUrl url of the update manifest
     * @param publicKey the public key used to verify the manifest signature
     */
    internal fun checkForUpdateSignedManifest(
        manifestUrl: String,
        publicKey: String,
        appendNoCacheParameter: Boolean = true
    ): Flow<UpdateManifest> = flow {
        // The timestamp query parameter makes each request URL unique, e.g.
        // "?notcachedvesrionplease=1700000000000", so intermediate caches miss; the no-store
        // header below asks the same of caches that honour it.
        val noCacheParamValue = if (appendNoCacheParameter) "?notcachedvesrionplease=${System.currentTimeMillis()}" else ""
        // A new client is built per check and closed by use once the response body is read, so no
        // connection pool outlives the call.
        val versionRaw = createHttpClientManifest().use { manifestClient ->
            manifestClient.get("$manifestUrl$noCacheParamValue") {
                headers {
                    append(HttpHeaders.CacheControl, "no-store")
                }
            }
        }.body<String>()
        val updateManifest = UpdateManifest.parse(versionRaw.lines())
        logger.debug { "Got manifest $updateManifest" }
        checkVersionValueFormat(updateManifest.version)

        // Parsing and the format check run before the signature is checked, so a malformed
        // unsigned manifest fails with their errors first; nothing is emitted unless verification
        // passes.
        if (!SignVerify.verifyManifest(
                InputStreamReader(ByteArrayInputStream(versionRaw.toByteArray(Charsets.UTF_8))),
                publicKey
            )
        ) {
            val invalidSignatureMessage = "Manifest signature is not valid"
            logger.error { invalidSignatureMessage }
            throw IllegalStateException(invalidSignatureMessage)
        }

        logger.debug { "Manifest signature verified" }
        emit(updateManifest)
    }

    private fun checkVersionValueFormat(version: String) {
        // Accepts exactly three dot-separated numeric groups, e.g. "1.10.0"; "1.2" or "1.2.3-beta"
        // throw IllegalArgumentException.
        require(version.matches(Regex("\\d+\\.\\d+\\.\\d+"))) { "Version is not formatted as x.x.x" }
    }
}
