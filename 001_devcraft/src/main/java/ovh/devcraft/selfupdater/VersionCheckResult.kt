/*
 * Carries the outcome of comparing the local version against the server's latest package.
 */
package ovh.devcraft.selfupdater

data class VersionCheckResult(
    val updateAvailable: Boolean,
    val latestVersionFromServer: String,
    val urlToLatestPackage: String,
    val sha256: String
)
