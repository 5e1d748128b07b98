/*
 * Serializes IntArray values element by element through the shared primitive-array serializer.
 * IntArrayBuilder collects the decoded ints.
 */
package serialization.arrays

import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder

internal object IntArraySerializer : PrimitiveArraySerializer<Int, IntArray, IntArrayBuilder>(Int.serializer()) {
  override fun IntArray.collectionSize(): Int = size
  override fun IntArray.toBuilder(): IntArrayBuilder = IntArrayBuilder(this)
  override fun empty(): IntArray = IntArray(0)

  override fun readElement(decoder: CompositeDecoder, index: Int, builder: IntArrayBuilder, checkIndex: Boolean) {
    // Each decoded int is appended to the end of the builder, so elements are stored in the order
    // they are read, whatever their index. checkIndex is ignored.
    builder.append(decoder.decodeIntElement(descriptor, index))
  }

  override fun writeContent(encoder: CompositeEncoder, content: IntArray, size: Int) {
    for (i in 0 until size) encoder.encodeIntElement(descriptor, i, content[i])
  }
}
