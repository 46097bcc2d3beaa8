package android.databinding;

/**
 * The app-level mapper that the data binding build writes: it hands on to the app module's mapper.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new com.pelvalin.integratech.DataBinderMapperImpl());
    }
}
