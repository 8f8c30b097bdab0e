/*
 * Checks UpdateManifest.parse on plain line lists, with no signature verification: it reads fields
 * by their prefix and maps platform lines to PlatformUrlSha entries. It also checks which
 * exception each missing field raises.
 */
package ovh.devcraft.selfupdater

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import ovh.devcraft.updater.Platform

class UpdateManifestTest {
    @Test
    fun `parse reads each platform, keeps the first line of one and leaves an absent one null`() {
        val manifest = UpdateManifest.parse(
            listOf(
                "version=1.0.0",
                "linux=http://host/l,sha256=aa",
                "windows=http://host/w,size=3,sha256=bb",
                "linux=http://host/other,sha256=cc",
                "signature=c2ln"
            )
        )
        assertEquals("1.0.0", manifest.version)
        assertEquals(PlatformUrlSha(Platform.OS.LINUX, "http://host/l", "aa"), manifest.linux)
        // The size field between the url and the sha256 is skipped.
        assertEquals(PlatformUrlSha(Platform.OS.WINDOWS, "http://host/w", "bb"), manifest.windows)
        assertNull(manifest.macos)
    }

    @Test
    fun `parse refuses a manifest without a signature, a version or a platform sha256`() {
        assertFailsWith<IllegalArgumentException> {
            UpdateManifest.parse(listOf("version=1.0.0", "linux=http://host/l,sha256=aa"))
        }
        assertFailsWith<IllegalArgumentException> {
            UpdateManifest.parse(listOf("linux=http://host/l,sha256=aa", "signature=c2ln"))
        }
        // A missing sha256 surfaces as NoSuchElementException, not IllegalArgumentException like
        // the other two cases.
        assertFailsWith<NoSuchElementException> {
            UpdateManifest.parse(listOf("version=1.0.0", "linux=http://host/l", "signature=c2ln"))
        }
    }
}
