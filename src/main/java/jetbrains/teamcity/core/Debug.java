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
      return new Logger(name() + " " + clazz.getName(), isOn(name()));
    }

    @NotNull
    public TimestampMarker marker(@NotNull final String name) {
      return new TimestampMarker(new Logger(name() + " " + name, isOn(name())));
    }
  }

  public static final class TimestampMarker {

    private final Logger myLogger;
    private final long myStart = System.currentTimeMillis();

    private TimestampMarker(@NotNull final Logger logger) {
      myLogger = logger;
    }

    @NotNull
    public TimestampMarker createChild() {
      return new TimestampMarker(myLogger);
    }

    public void report(@NotNull final String message) {
      myLogger.debug(message + ": " + (System.currentTimeMillis() - myStart) + " ms");
    }
  }

  private Debug() {
  }

  @NotNull
  public static Debug getInstance() {
    return INSTANCE;
  }

  public void log(@NotNull final String category, @NotNull final Throwable t) {
    if (isOn(category)) {
      System.err.println("[" + category + "] " + t);
      t.printStackTrace();
    }
  }

  public void log(@NotNull final String category, @NotNull final String message) {
    if (isOn(category)) {
      System.err.println("[" + category + "] " + message);
    }
  }

  private static boolean isOn(@NotNull final String category) {
    return Arrays.asList(System.getProperty("teamcity.debug", "").split(",")).contains(category);
  }
}
