/* Stand-in for TeamCity's PositionConstraint: where an item stands among others, readable as text. */
package jetbrains.buildServer.util.positioning;

import org.jetbrains.annotations.NotNull;

public record PositionConstraint(@NotNull String description) {

  @NotNull
  public static PositionConstraint before(@NotNull final String... ids) {
    return new PositionConstraint("before " + String.join(", ", ids));
  }

  @Override
  public String toString() {
    return description;
  }
}
