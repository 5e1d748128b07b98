/*
 * Abstracts reading the current time so code can be given any time source.
 */
package clock

/**
 * A source of the current time in milliseconds.
 */
interface Clock {
  fun getCurrentTimeMs(): Long
}
