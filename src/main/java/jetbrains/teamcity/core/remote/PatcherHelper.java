/*
 * Builds a LocalPatcher. It returns the concrete type so callers can reach close and
 * createUndoPatcher.
 */
package jetbrains.teamcity.core.remote;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public final class PatcherHelper {

  private PatcherHelper() {
  }

  @NotNull
  public static LocalPatcher createPatcher(@NotNull final File base,
                                           @NotNull final IRemoteRunSessionData sessionData) {
    return new LocalPatcher(base, sessionData);
  }
}
