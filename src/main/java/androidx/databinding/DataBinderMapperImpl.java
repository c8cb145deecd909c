/*
 * Merges the app module's generated binding mapper into the mapper that data binding uses.
 */
package androidx.databinding;

/** The app's merged data-binding mapper, which DataBindingUtil loads by this name. */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
  DataBinderMapperImpl() {
    addMapper(new com.amazon.imdb.tv.mobile.app.DataBinderMapperImpl());
  }
}
