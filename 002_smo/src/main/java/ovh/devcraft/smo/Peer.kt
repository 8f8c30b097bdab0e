/*
 * Serializable record of a peer's name, color and uuid; width and height fall back to 1 when
 * missing from decoded input.
 */
package ovh.devcraft.smo

import kotlinx.serialization.Serializable

@Serializable
data class Peer(
    val name: String,
    val color: Int,
    val uuid: String,
    val width: Int = 1,
    val height: Int = 1
)
