/*
 * Holds port number 8080 as a compile-time constant for the package.
 */
package ovh.devcraft.smo

const val SERVER_PORT = 8080
