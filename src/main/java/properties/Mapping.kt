/*
 * A Readable lookup from keys to values, read directly or through Channel-backed snapshots.
 */
package properties

import ji.l_2

interface Mapping<K : Any, V : Any> : Readable<V>, l_2<K, V> {

    fun get(key: K): V

    fun snapshot(): Snapshot<K, V>

    interface Snapshot<K : Any, V : Any> : Channel<V>, l_2<K, V>

}
