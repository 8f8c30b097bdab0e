/*
 * Checks WSMessage JSON serialization. Each message subtype is written with its own string in a
 * "type" field and decodes back equal. Missing Peer fields fall back to defaults, and an
 * unregistered type is rejected.
 */
package ovh.devcraft.smo

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ProtocolTest {
    private fun decode(json: String) = Json.decodeFromString(WSMessage.serializer(), json)

    @Test
    fun `every message travels under its tag and decodes back equal`() {
        // The non-default last two values, 4 and 5, show that they travel in the JSON instead of
        // being filled in by defaults.
        val peer = Peer("ann", 3, "p1", 4, 5)
        val messages = mapOf(
            "Click" to ClickMessage(1, 2, 0, "p1"),
            "CursorPos" to CursorMessage(1, 2, "p1"),
            "KeyPressed" to KeyPressedMessage("a", 1, 2),
            "Peers" to PeersChangedMessage(listOf(peer), "p1"),
            "NewPeer" to UpdatePeerMessage(peer),
            "PromotePeer" to PromotePeerMessage("p1"),
            "DemotePeer" to DemotePeerMessage("p1")
        )
        messages.forEach { (tag, message) ->
            val json = Json.encodeToString(WSMessage.serializer(), message)
            // This reads the raw discriminator, so renaming a serial name fails here even if
            // decoding still round-trips.
            assertEquals(tag, Json.parseToJsonElement(json).jsonObject["type"]?.jsonPrimitive?.content)
            assertEquals(message, decode(json))
        }
    }

    @Test
    fun `absent peer size and sink take their defaults`() {
        val message = decode("""{"type":"Peers","peers":[{"name":"ann","color":3,"uuid":"p1"}]}""")
        // The omitted Peer fields become 1 and 1, and the missing sink becomes null.
        assertEquals(PeersChangedMessage(listOf(Peer("ann", 3, "p1", 1, 1)), null), message)
    }

    @Test
    fun `an unknown type throws`() {
        // "Scroll" matches no registered subtype, so decoding throws instead of returning a
        // message.
        assertFailsWith<SerializationException> { decode("""{"type":"Scroll","uuid":"p1"}""") }
    }
}
