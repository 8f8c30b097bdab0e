/*
 * Builds a greeting from the platform name, fetched once via getPlatform() at construction.
 */
package ovh.devcraft.smo

class Greeting {
    private val platform = getPlatform()

    fun greet(): String {
        return "Hello, ${platform.name}!"
    }
}
