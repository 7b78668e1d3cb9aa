/* Stand-in for TeamCity's CollectionsUtil: converts each element of a collection. */
package jetbrains.buildServer.util;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public final class CollectionsUtil {

  @NotNull
  public static <T, S> List<T> convertCollection(@NotNull final Collection<? extends S> source,
                                                 @NotNull final Converter<T, S> converter) {
    return source.stream().map(converter::createFrom).collect(Collectors.toList());
  }
}
