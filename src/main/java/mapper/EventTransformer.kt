package mapper

/**
 * Turns an event into the form that is sent on.
 */
interface EventTransformer<T : Any> {
    fun transform(event: T): T
}
