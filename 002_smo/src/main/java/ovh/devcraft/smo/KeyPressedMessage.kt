/*
 * Serializable WSMessage subtype carrying a pressed button name and x, y coordinates, identified
 * by the serial name "KeyPressed".
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("KeyPressed")
data class KeyPressedMessage(val button: String, val x: Int, val y: Int) : WSMessage()
