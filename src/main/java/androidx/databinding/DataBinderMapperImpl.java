/*
 * A merged mapper whose only directly added mapper is the app module's, so every binding lookup is
 * delegated through that one entry.
 */
package androidx.databinding;

/**
 * The entry point DataBindingUtil instantiates by name ("androidx.databinding.DataBinderMapperImpl")
 * to find binding classes. It hands over to the app's mapper, which in turn brings in the mappers
 * of the libraries with data-binding layouts (collectDependencies).
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new com.dalratro.dalratro.DataBinderMapperImpl());
    }
}
