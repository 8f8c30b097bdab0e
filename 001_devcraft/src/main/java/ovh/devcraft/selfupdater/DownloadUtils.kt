package ovh.devcraft.selfupdater

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.core.readBytes
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.withContext

object DownloadUtils {
    /**
     * Creates an HTTP client package for downloading files.
     *
     * @return An instance of HttpClient configured with the OkHttp client package.
     */
    private fun createHttpClientPackage(): HttpClient = HttpClient(OkHttp)

    /**
     * Retrieves the content length from the given HttpResponse.
     *
     * This function first attempts to get the content length from the "Content-Length" header.
     * If the "Content-Length" header is missing or has a negative value,
     * it falls back to the "x-goog-stored-content-length" header.
     * If neither header is available, it returns 0.
     *
     * @param httpResponse The HttpResponse from which to retrieve the content length.
     * @return The content length as a Long. Returns 0 if neither header is present.
     */
    private fun getContentLengthInternal(httpResponse: HttpResponse): Long {
        // Content-Length header is not always present... so we make it fall back to x-goog-stored-content-length
        val ktorRecommendedContentLength = httpResponse.contentLength() ?: -1L
        // contentLength() is null when Content-Length is absent, and that maps to -1 above to
        // trigger the fallback.
        val contentLength = if (ktorRecommendedContentLength < 0L) {
            val fallbackServerContentLength = httpResponse.headers["x-goog-stored-content-length"]
            // A non-numeric header value throws NumberFormatException. A missing one gives 0,
            // which means the length is unknown.
            fallbackServerContentLength?.toLong() ?: 0L
        } else {
            ktorRecommendedContentLength
        }
        return contentLength
    }

    /**
     * Downloads a file from the specified URL and writes it to the given destination path.
     *
     * This function retrieves the content length of the file from the server, replaces any file at the destination,
     * reports download progress while writing data (0 percent when the length is unknown), and logs where the file
     * was saved. If the download times out, it logs an error and cancels the flow; an error status throws
     * IllegalStateException and leaves the destination untouched.
     *
     * @param url The URL of the file to download.
     * @param destination The local file path where the downloaded file will be saved.
     * @return A `Flow` of `DownloadProgress` that emits the current progress of the download.
     */
    internal fun createDownloadFlow(
        url: String,
        destination: String,
        createHttpClient: () -> HttpClient = { createHttpClientPackage() },
        getContentLength: (HttpResponse) -> Long = { getContentLengthInternal(it) },
        logger: NoopLogger = NoopLogger(),
        appendNoCacheParameter: Boolean = true
    ): Flow<DownloadProgress> {
        return channelFlow {
            // We need to add this parameter to overcome no-cache server response
            val noCacheParamValue =
                if (appendNoCacheParameter) "?notcachedvesrionplease=" + System.currentTimeMillis()
                else ""
            val finalUrl = url + noCacheParamValue

            logger.debug { "download start" }

            var bytesWrittenTotal = 0L
            val destinationFile = File(destination)

            // Blocking file writes run on the IO dispatcher.
            withContext(Dispatchers.IO) {
                val client = createHttpClient()

                // use closes the client once the download ends or fails.
                client.use { c ->
                    try {
                        c.prepareGet(finalUrl).execute { response ->
                            check(response.status.isSuccess()) { "Download failed with status ${response.status}" }
                            val contentLength = getContentLength(response)
                            // Truncate only after the status check has passed, so an error
                            // response leaves any existing file as it was. Later chunks are
                            // appended.
                            destinationFile.writeBytes(ByteArray(0))

                            val channel: ByteReadChannel = response.body()
                            while (!channel.isClosedForRead) {
                                // Reads at most DEFAULT_BUFFER_SIZE bytes per pass, giving one
                                // progress event per read.
                                val packet = channel.readRemaining(DEFAULT_BUFFER_SIZE.toLong())
                                while (!packet.endOfInput) {
                                    val bytes = packet.readBytes()
                                    destinationFile.appendBytes(bytes)

                                    bytesWrittenTotal += bytes.size
                                    // Integer division truncates: 1500 of 4000 bytes gives 37. An
                                    // unknown length (0) always reports 0 percent.
                                    val percentage = if (contentLength > 0L) (bytesWrittenTotal * 100 / contentLength).toInt() else 0

                                    // send suspends once the channelFlow buffer is full, so a slow
                                    // collector slows the download.
                                    send(DownloadProgress(contentLength, bytesWrittenTotal, percentage))
                                }
                            }

                            logger.debug { "A file saved to ${destinationFile.path}" }

                        }
                    } catch (ex: HttpRequestTimeoutException) {
                        logger.error { "During download ${ex.message} happened" }

                        // Only timeouts are caught here. A failed status check and other errors
                        // propagate to the collector.
                        cancel(
                            message = "Download HttpTimeout",
                            cause = ex,
                        )
                    }
                }
            }
        }
    }
}
