package serialization.arrays

/** Builder for array. */
internal abstract class ArrayBuilder<T> internal constructor() {
  internal abstract fun build(): T

  /**
   * Number of elements stored; ensureCapacity defaults to one more than this.
   */
  internal abstract fun size(): Int

  /**
   * Ensures that there is enough capacity to store, at least, [index] elements.
   * The behaviour of this function is chosen by the implementation of the [ArrayBuilder].
   */
  internal abstract fun ensureCapacity(index: Int = size() + 1)
}
