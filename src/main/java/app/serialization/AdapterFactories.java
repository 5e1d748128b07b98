/*
 * Turns a Kotlin class or a Java reflection Type into a kotlinx.serialization serializer. The
 * lenient variants return null when no serializer is found, and the strict ones throw.
 */
package app.serialization;

import java.lang.reflect.Type;
import java.util.List;

import kotlin.reflect.KClass;
import kotlinx.serialization.KSerializer;
import kotlinx.serialization.SerializersKt;
import kotlinx.serialization.modules.SerializersModule;

/**
 * Static wrappers; each method returns exactly what the kotlinx.serialization SerializersKt call it
 * delegates to returns.
 */
public final class AdapterFactories {
    @SuppressWarnings("unchecked")
    public static final <T> KSerializer<T> createAdapter(SerializersModule $this$createAdapter, KClass<T> labeledType, List<? extends KSerializer<Object>> adapters) {
        // Passes adapters as the serializers for labeledType's type arguments, with nullability
        // off; the double cast is unchecked, so the type is not checked at runtime.
        return (KSerializer<T>) (KSerializer<?>) SerializersKt.serializer($this$createAdapter, labeledType, adapters, false);
    }

    public static final <T> KSerializer<T> createNullSafe(KClass<T> $this$createAdapter) {
        // Uses the default lookup with no module and returns null instead of throwing.
        return SerializersKt.serializerOrNull($this$createAdapter);
    }

    public static final KSerializer<Object> createFromType(SerializersModule module, Type type) {
        return SerializersKt.serializerOrNull(module, type);
    }

    public static final KSerializer<Object> createFromTypeStrict(SerializersModule module, Type type) {
        return SerializersKt.serializer(module, type);
    }
}
