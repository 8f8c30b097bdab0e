/*
 * Names the platform "Java" plus the java.version system property, read once per instance.
 */
package ovh.devcraft.smo

class JVMPlatform: Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}
