/* Stand-in for TeamCity's Converter: makes a T from an S. */
package jetbrains.buildServer.util;

import org.jetbrains.annotations.NotNull;

public interface Converter<T, S> {

  T createFrom(@NotNull S source);
}
