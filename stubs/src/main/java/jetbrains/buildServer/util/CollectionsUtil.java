/* Stand-in for TeamCity's CollectionsUtil: converts each element of a collection. */
package jetbrains.buildServer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CollectionsUtil {

  private CollectionsUtil() {
  }

  @NotNull
  public static <T, S> List<T> convertCollection(@NotNull final Collection<? extends S> source,
                                                 @NotNull final Converter<T, S> converter) {
    final List<T> result = new ArrayList<T>(source.size());
    for (final S item : source) {
      result.add(converter.createFrom(item));
    }
    return result;
  }
}
