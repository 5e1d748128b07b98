/*
 * Describes an array of a primitive type: an element descriptor named X gives the name XArray.
 */
package serialization.arrays

import kotlinx.serialization.descriptors.SerialDescriptor

@PublishedApi
internal class PrimitiveArrayDescriptor internal constructor(primitive: SerialDescriptor) :
  ArrayDescriptor(primitive) {
  override val serialName: String = primitive.serialName + "Array"
}
