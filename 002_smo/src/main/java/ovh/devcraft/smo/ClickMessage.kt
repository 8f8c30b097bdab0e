/*
 * Click event sent as a WSMessage, serialized under the type name "Click", with coordinates,
 * button and peer uuid.
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Click")
data class ClickMessage(val x: Int, val y: Int, val button: Int, val uuidPeer: String): WSMessage()
