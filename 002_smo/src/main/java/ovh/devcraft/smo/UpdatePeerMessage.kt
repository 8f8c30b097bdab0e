/*
 * Wraps a single Peer and is serialized under the name "NewPeer" rather than its class name.
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("NewPeer")
data class UpdatePeerMessage(val peer: Peer) : WSMessage()
