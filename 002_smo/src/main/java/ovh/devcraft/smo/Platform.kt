/*
 * Declares a named platform abstraction; each target must supply its own getPlatform
 * implementation.
 */
package ovh.devcraft.smo

interface Platform {
    val name: String
}

expect fun getPlatform(): Platform
