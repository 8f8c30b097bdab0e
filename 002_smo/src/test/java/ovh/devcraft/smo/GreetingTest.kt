/*
 * Checks that the greeting embeds the JVM's java.version property.
 */
package ovh.devcraft.smo

import kotlin.test.Test
import kotlin.test.assertEquals

class GreetingTest {
    @Test
    fun `greet names the running java version`() {
        assertEquals("Hello, Java ${System.getProperty("java.version")}!", Greeting().greet())
    }
}
