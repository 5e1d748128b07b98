/*
 * serialize writes the size and then the elements straight from the array. deserialize starts a
 * builder from an empty array, fills it one element at a time and builds the result. Subclasses
 * supply only the size, builder, empty value and per-element read and write.
 */
package serialization.arrays

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a primitive array as a collection of its elements without boxing them: subclasses
 * write the elements straight from the array and read them into an [ArrayBuilder].
 */
internal abstract class PrimitiveArraySerializer<Element, Array, Builder : ArrayBuilder<Array>>(
  primitiveSerializer: KSerializer<Element>
) : KSerializer<Array> {
  final override val descriptor: SerialDescriptor = PrimitiveArrayDescriptor(primitiveSerializer.descriptor)

  protected abstract fun Array.collectionSize(): Int
  protected abstract fun Array.toBuilder(): Builder
  protected abstract fun empty(): Array
  protected abstract fun readElement(decoder: CompositeDecoder, index: Int, builder: Builder, checkIndex: Boolean)
  protected abstract fun writeContent(encoder: CompositeEncoder, content: Array, size: Int)

  final override fun serialize(encoder: Encoder, value: Array) {
    val size = value.collectionSize()
    // The size goes to beginCollection, so formats that write a length prefix know it.
    val composite = encoder.beginCollection(descriptor, size)
    writeContent(composite, value, size)
    composite.endStructure(descriptor)
  }

  final override fun deserialize(decoder: Decoder): Array {
    val builder = empty().toBuilder()
    val composite = decoder.beginStructure(descriptor)
    // A format that decodes sequentially gives the size first and then the elements at 0 to size-1
    // in order. Capacity is therefore reserved once, and indices need no check.
    if (composite.decodeSequentially()) {
      val size = composite.decodeCollectionSize(descriptor)
      builder.ensureCapacity(size)
      for (index in 0 until size) {
        readElement(composite, index, builder, false)
      }
    } else {
      // Otherwise each element comes with its own index until DECODE_DONE, and the subclass is
      // asked to check that index.
      while (true) {
        val index = composite.decodeElementIndex(descriptor)
        if (index == CompositeDecoder.DECODE_DONE) break
        readElement(composite, index, builder, true)
      }
    }
    composite.endStructure(descriptor)
    return builder.build()
  }
}
