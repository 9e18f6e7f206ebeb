// Stand-in for the logging library's Logger: only the members this project calls, on java.util.logging.
package org.jitsi.utils.logging2

import java.util.logging.Level

class Logger(private val name: String) {
    private val logger = java.util.logging.Logger.getLogger(name)

    fun info(message: String) = log(Level.INFO, message)

    fun warn(message: String) = log(Level.WARNING, message)

    fun warn(message: () -> String) {
        if (logger.isLoggable(Level.WARNING)) {
            log(Level.WARNING, message())
        }
    }

    fun error(message: String) = log(Level.SEVERE, message)

    fun error(message: String?, throwable: Throwable) = log(Level.SEVERE, message, throwable)

    fun createChildLogger(childName: String) = Logger("$name.$childName")

    private fun log(level: Level, message: String?, throwable: Throwable? = null) =
        logger.logp(level, name, null, message, throwable)
}

/**
 * A logger named after the calling class.
 */
fun Any.createLogger() = Logger(javaClass.name)
