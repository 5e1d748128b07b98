/*
 * A Readable that holds one value, which get() returns.
 */
package properties

import ji.a_2

interface ValueSource<V> : Readable<V>, a_2<V> {

    fun get(): V

}
