/*
 * Declares a sealed, serializable root type for message subclasses.
 */
package ovh.devcraft.smo

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization handles sealed hierarchies polymorphically, tagging each serialized
 * subclass with a type discriminator.
 */
@Serializable
sealed class WSMessage
