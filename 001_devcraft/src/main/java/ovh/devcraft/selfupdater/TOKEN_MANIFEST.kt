package ovh.devcraft.selfupdater

/**
 * Line prefixes of the update manifest's fields.
 */
enum class TOKEN_MANIFEST(val value: String) {
    /**
     * Each value is matched as a line prefix, so it includes the "=".
     */
    VERSION("version="),
    SHA256("sha256="),
    SIGNATURE("signature=")
}
