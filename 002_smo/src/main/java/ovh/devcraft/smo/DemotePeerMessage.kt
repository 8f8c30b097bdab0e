/*
 * WSMessage carrying one uuid string, serialized under the type name "DemotePeer".
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("DemotePeer")
data class DemotePeerMessage(val uuid: String): WSMessage()
