/*
 * One empty serializer array that callers can share.
 */
package serialization.arrays

import kotlinx.serialization.KSerializer

/** The shared empty array of serializers. */
internal object EmptySerializers {
  val serializers: Array<KSerializer<*>> = arrayOf()
}
