/*
 * A single hook that maps a non-null event to the one to keep.
 */
package mapper

/**
 * Turns an event into the event to keep (the same one, a changed copy or another one).
 */
interface EventTransformer<T : Any> {
    fun transform(event: T): T
}
