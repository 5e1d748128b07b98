package serialization.arrays

import kotlinx.serialization.KSerializer

/**
 * Exposes the serializers of each property and type parameter alongside the serializer for T
 * itself.
 */
internal interface GenericSerializer<T> : KSerializer<T> {
  /**
   * Returns an array of serializers for all properties of a serializable class.
   */
  fun childSerializers(): Array<KSerializer<*>>

  /**
   * Returns an array of serializers for the type parameters of a serializable class with type parameters.
   * Empty by default.
   */
  fun typeParametersSerializers(): Array<KSerializer<*>> = EmptySerializers.serializers
}
