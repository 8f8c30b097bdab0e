/*
 * Cursor position message carrying coordinates and peer uuid, serialized under type name
 * "CursorPos".
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("CursorPos")
data class CursorMessage(val x: Int, val y: Int, val uuidPeer: String): WSMessage()
