/*
 * Serializable message naming one peer by uuid, tagged "PromotePeer" when serialized.
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("PromotePeer")
data class PromotePeerMessage(val uuid: String) : WSMessage()
