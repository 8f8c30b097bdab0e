package ovh.devcraft.smo

import kotlinx.serialization.json.Json

/**
 * Shows the shared protocol: prints the greeting, then reads JSON messages from standard input,
 * one a line, and prints each decoded as a [WSMessage] and encoded again.
 */
fun main() {
    println(Greeting().greet())
    // The sequence ends when readLine returns null at end of input.
    generateSequence(::readLine).forEach { line ->
        try {
            val message = Json.decodeFromString(WSMessage.serializer(), line)
            println(message)
            println(Json.encodeToString(WSMessage.serializer(), message))
        } catch (ex: IllegalArgumentException) {
            println(ex.message)
        }
    }
}
