/*
 * Holds one platform's operating system, download url and expected SHA-256 value together.
 */
package ovh.devcraft.selfupdater

import ovh.devcraft.updater.Platform

data class PlatformUrlSha(val platform: Platform.OS, val url: String, val sha256: String)
