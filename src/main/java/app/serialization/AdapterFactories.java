package app.serialization;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Static wrappers; each method returns exactly what the yi.j_2 or yi.i_2 call it delegates to
 * returns.
 */
public final class AdapterFactories {
    public static final <T> yi.b_2<T> createAdapter(fj.c_2 $this$createAdapter, qi.b_2<T> labeledType, List<? extends yi.b_2<Object>> adapters) {
        return yi.j_2.a($this$createAdapter, labeledType, adapters);
    }

    public static final <T> yi.b_2<T> createNullSafe(qi.b_2<T> $this$createAdapter) {
        return yi.j_2.b($this$createAdapter);
    }

    public static final yi.b_2<Object> createFromType(fj.c_2 module, Type type) {
        return yi.i_2.c(module, type);
    }

    public static final yi.b_2<Object> createFromTypeStrict(fj.c_2 module, Type type) {
        return yi.i_2.f(module, type);
    }
}
