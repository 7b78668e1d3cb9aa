/*
 * Gates debug output on the comma-separated system property teamcity.debug. The string-category
 * log methods re-read the property on every call and print straight to the error stream. Each
 * Category instead builds Loggers and timing markers whose enabled flag is fixed when they are
 * made. A TimestampMarker pairs such a logger with a start time in milliseconds and reports the
 * elapsed time against it. createChild keeps the logger but starts a new clock.
 */
package jetbrains.teamcity.core;

import com.intellij.openapi.diagnostic.Logger;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public final class Debug {

  public static final String DEBUG_PATCHER = "DEBUG_PATCHER";
  public static final String DEBUG_PLATFORM = "DEBUG_PLATFORM";
  public static final String DEBUG_TEAMCITY = "DEBUG_TEAMCITY";

  private static final Debug INSTANCE = new Debug();

  public enum Category {
    DEBUG_VCS, DEBUG_VCS_DETAIL, PERFORMANCE_VCS;

    @NotNull
    public Logger getLogger(@NotNull final Class<?> clazz) {
      // The flag is read once here, so setting the property later does not enable a logger that
      // already exists.
      return new Logger(name() + " " + clazz.getName(), isOn(name()));
    }

    @NotNull
    public TimestampMarker marker(@NotNull final String name) {
      return new TimestampMarker(new Logger(name() + " " + name, isOn(name())));
    }
  }

  public record TimestampMarker(@NotNull Logger logger, long start) {

    private TimestampMarker(@NotNull final Logger logger) {
      this(logger, System.currentTimeMillis());
    }

    @NotNull
    public TimestampMarker createChild() {
      return new TimestampMarker(logger);
    }

    public void report(@NotNull final String message) {
      // Example: with start 1000 and now 1250, the message "sync" prints "sync: 250 ms".
      logger.debug(message + ": " + (System.currentTimeMillis() - start) + " ms");
    }
  }

  @NotNull
  public static Debug getInstance() {
    return INSTANCE;
  }

  /**
   * Only the throwable's toString is printed, with no stack trace.
   */
  public void log(@NotNull final String category, @NotNull final Throwable t) {
    log(category, t.toString());
  }

  public void log(@NotNull final String category, @NotNull final String message) {
    if (isOn(category)) {
      System.err.println("[" + category + "] " + message);
    }
  }

  /**
   * Entries are matched exactly and are not trimmed. "DEBUG_VCS,PERFORMANCE_VCS" turns on both
   * categories, but "DEBUG_VCS, PERFORMANCE_VCS" leaves the second off, because that entry starts
   * with a space.
   */
  private static boolean isOn(@NotNull final String category) {
    return Arrays.asList(System.getProperty("teamcity.debug", "").split(",")).contains(category);
  }
}
