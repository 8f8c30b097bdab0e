/*
 * Parses the text lines of an update manifest: the first line gives the version, the last the
 * signature, and each line keyed by a lowercase Platform.OS name gives that platform's URL and
 * SHA-256. Platforms absent from the lines stay null, and malformed input throws instead of
 * yielding a partial manifest.
 */
package ovh.devcraft.selfupdater

import ovh.devcraft.updater.Platform

data class UpdateManifest(
    val version: String,
    val windows: PlatformUrlSha?,
    val linux: PlatformUrlSha?,
    val macos: PlatformUrlSha?,
    val signature: String
) {

    companion object {
        fun parse(lines: List<String>): UpdateManifest {

            // An empty list throws NoSuchElementException here, before any token check.
            val signatureLine = lines.last()

            if (!signatureLine.startsWith(TOKEN_MANIFEST.SIGNATURE.value))
                throw IllegalArgumentException("Manifest file does not contain a signature")

            val versionLine = lines.first()
            if (!versionLine.startsWith(TOKEN_MANIFEST.VERSION.value))
                throw IllegalArgumentException("Manifest file does not contain a version")

            val signature = signatureLine.split("=")[1]

            val platformTokens = Platform.OS.entries.map { it.name.lowercase() }
            // The trailing "=" makes only whole keys match, e.g. "linux=..." but not
            // "linuxfoo=...".
            val foundPlatforms = lines.filter { lineTested -> platformTokens.any { lineTested.startsWith("$it=") } }

            val platformUrlShaObjects = foundPlatforms.map { platformLine ->
                val platformString = platformLine.substringBefore("=")
                val platformValues = platformLine.substringAfter("$platformString=")

                val splitLine = platformValues.split(",")
                // Throws NoSuchElementException when no field carries the SHA token; that field
                // may follow the URL in any position.
                val sha256 = splitLine.first { it.startsWith(TOKEN_MANIFEST.SHA256.value) }.split("=")[1]
                // The URL is always the first comma-separated field.
                val url = splitLine[0]
                PlatformUrlSha(Platform.OS.valueOf(platformString.uppercase()), url, sha256)
            }

            return UpdateManifest(
                version = versionLine.split("=")[1],
                windows = platformUrlShaObjects.firstOrNull { it.platform == Platform.OS.WINDOWS },
                linux = platformUrlShaObjects.firstOrNull { it.platform == Platform.OS.LINUX },
                macos = platformUrlShaObjects.firstOrNull { it.platform == Platform.OS.MACOS },
                signature = signature
            )
        }
    }

}
