/*
 * Logger whose open methods discard messages without calling the lambda; subclasses override them
 * to actually log.
 */
package ovh.devcraft.selfupdater

open class NoopLogger {
    open fun info(msg: () -> String) {
    }

    open fun error(msg: () -> String) {
    }

    open fun debug(msg: () -> String) {
    }
}
