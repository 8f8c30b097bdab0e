package ovh.devcraft.updater

object Platform {
    enum class OS { MACOS, WINDOWS, LINUX }

    /**
     * The operating System of the user in Desktop
     */
    val currentOperatingSystem: OS = with(System.getProperty("os.name")!!) {
        // Any name that is not Mac or Windows, including BSD or Solaris, is treated as Linux.
        when {
            startsWith("Mac") -> OS.MACOS
            startsWith("Windows") -> OS.WINDOWS
            else -> OS.LINUX
        }
    }
}
