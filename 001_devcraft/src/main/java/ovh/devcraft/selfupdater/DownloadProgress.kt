/*
 * Holds a download's total size, current size and whole-number percentage, each defaulting to
 * zero.
 */
package ovh.devcraft.selfupdater

/**
 * As a data class, instances compare by value and support copy().
 */
data class DownloadProgress(
    val size: Long = 0L,
    val currentSize: Long = 0L,
    val percentage: Int = 0
)
