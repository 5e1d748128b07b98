/*
 * Single-method interface: every event reaches its implementation through one log call.
 */
package app.logging

/**
 * Receives log events: a numeric level or code, the message, an optional throwable and extra
 * attributes.
 */
interface EventLogger {
    fun log(level: Int, message: String, throwable: Throwable?, attributes: Map<String, Any>)
}
