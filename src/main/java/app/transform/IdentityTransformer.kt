/*
 * An EventTransformer that returns each event unchanged. All its instances are equal to one
 * another and hash to 0, whatever T is.
 */
package app.transform

import mapper.EventTransformer

class IdentityTransformer<T : Any> : EventTransformer<T> {
    override fun transform(event: T): T {
        return event
    }

    override fun equals(other: Any?): Boolean = (other is IdentityTransformer<*>)

    override fun hashCode(): Int {
        return 0
    }
}
