/*
 * Collects ints into a growable IntArray seeded with an existing array. build returns a copy
 * trimmed to the elements written so far.
 */
package serialization.arrays

internal class IntArrayBuilder internal constructor(
  bufferWithData: IntArray
) : ArrayBuilder<IntArray>() {

  private var data: IntArray
  private var position: Int

  init {
    data = bufferWithData
    position = bufferWithData.size
    ensureCapacity(10)
  }

  override fun ensureCapacity(index: Int) {
    if (data.size < index) {
      // Growth at least doubles: a 10-slot buffer asked for 11 slots becomes 20.
      data = data.copyOf(maxOf(index, data.size * 2))
    }
  }

  override fun size() = position

  internal fun append(element: Int) {
    ensureCapacity()
    data[position++] = element
  }

  override fun build(): IntArray {
    return data.copyOf(size())
  }
}
