/*
 * JVM implementation of getPlatform, building a new JVMPlatform on every call.
 */
package ovh.devcraft.smo

actual fun getPlatform(): Platform = JVMPlatform()
