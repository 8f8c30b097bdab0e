/*
 * Signs a manifest for the given package with a freshly generated Ed25519 key and serves the
 * manifest and the package from a loopback HttpServer. It then acts as the client: PackageGrabber
 * fetches and verifies the manifest, and the package is downloaded only when the server's version
 * differs from the installed one. Any exception from the check or the download is caught. The
 * server is stopped in every case, and a failure ends the process with status 1.
 */
package ovh.devcraft.selfupdater

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64
import kotlin.io.path.createTempDirectory
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.runBlocking
import ovh.devcraft.selfupdater.crypto.Keys
import ovh.devcraft.selfupdater.crypto.SignVerify
import ovh.devcraft.updater.Platform

/**
 * Runs every job of the self-updater once. It plays the update host, which signs a manifest
 * for a package file and serves both from a JDK HttpServer on 127.0.0.1 (the stand-in for the
 * update host), and the app that calls this library: it checks for an update, then downloads it.
 *
 * Arguments: `<installed version> <new version> <package file>`.
 */
fun main(args: Array<String>) {
    if (args.size < 3) {
        println("usage: Example <installed version> <new version> <package file>")
        return
    }
    val (installedVersion, newVersion, packagePath) = args
    val packageBytes = File(packagePath).readBytes()

    val (publicKey, privateKey) = Keys.generateEd25519KeyPair()
    // Port 0 asks the system for any free port, and baseUrl reads the chosen one back after
    // binding.
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl = "http://127.0.0.1:${server.address.port}"
    val packageSha256 = SignVerify.sha256ToHexString(SignVerify.computeSHA256(packageBytes.inputStream()))
    // Only the running OS gets a platform line, named by its lowercased enum name, so the entry
    // lookup below can assert non-null.
    val signedContent = listOf(
        "${TOKEN_MANIFEST.VERSION.value}$newVersion",
        "${Platform.currentOperatingSystem.name.lowercase()}=$baseUrl/package,${TOKEN_MANIFEST.SHA256.value}$packageSha256"
    ).joinToString("\n")
    // The signature covers the SHA-256 of exactly the newline-joined content lines, with no
    // trailing newline, and the signature line is appended after them.
    val signature = SignVerify.signHash(SignVerify.computeSHA256(signedContent.byteInputStream()), privateKey)
    val manifest = "$signedContent\n${TOKEN_MANIFEST.SIGNATURE.value}${Base64.getEncoder().encodeToString(signature)}"

    mapOf("/manifest" to manifest.toByteArray(), "/package" to packageBytes).forEach { (path, body) ->
        server.createContext(path) { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            // The length is sent before the write, so it must equal the number of bytes written.
            exchange.responseBody.use { it.write(body) }
        }
    }
    server.start()

    val logger = object : NoopLogger() {
        override fun info(msg: () -> String) = println("info: ${msg()}")
        override fun error(msg: () -> String) = println("error: ${msg()}")
        override fun debug(msg: () -> String) = println("debug: ${msg()}")
    }
    val failure = runCatching {
        runBlocking {
            val grabber = PackageGrabber(logger)
            val updateManifest = grabber
                .checkForUpdateSignedManifest("$baseUrl/manifest", Keys.keyToBase64(publicKey))
                .single()
            println(updateManifest)

            val entry = when (Platform.currentOperatingSystem) {
                Platform.OS.WINDOWS -> updateManifest.windows
                Platform.OS.LINUX -> updateManifest.linux
                Platform.OS.MACOS -> updateManifest.macos
            }!!
            // Plain inequality: installed "1.0.0" against server "1.0.1" gives true, and so would
            // an older server version.
            val result = VersionCheckResult(
                updateAvailable = updateManifest.version != installedVersion,
                latestVersionFromServer = updateManifest.version,
                urlToLatestPackage = entry.url,
                sha256 = entry.sha256
            )
            println(result)

            if (result.updateAvailable) {
                val target = createTempDirectory("selfupdater").resolve(File(packagePath).name).toAbsolutePath().toFile()
                // The completion block re-hashes the file on disk and only prints whether it
                // matches the manifest's sha256.
                grabber.downloadUpdateAndRun(result.urlToLatestPackage, target.path) {
                    val downloadedSha256 = SignVerify.sha256ToHexString(SignVerify.computeSHA256(target.inputStream()))
                    println("downloaded to $target, sha256 matches the manifest: ${downloadedSha256 == result.sha256}")
                }.collect { println(it) }
            }
        }
    }.exceptionOrNull()
    // This runs after both success and a caught failure, so the server thread never outlives main.
    server.stop(0)
    if (failure != null) {
        println("failed: ${failure.message}")
        exitProcess(1)
    }
}
