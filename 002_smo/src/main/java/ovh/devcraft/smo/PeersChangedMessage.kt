/*
 * Serialized under the name "Peers", it carries a peer list and an optional sink uuid that
 * defaults to null.
 */
package ovh.devcraft.smo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("Peers")
data class PeersChangedMessage(val peers: List<Peer>, val uuidSink: String? = null) : WSMessage()
