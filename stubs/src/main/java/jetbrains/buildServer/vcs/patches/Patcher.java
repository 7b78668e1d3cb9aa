/* Stand-in for TeamCity's Patcher: applies a patch to files on disk. */
package jetbrains.buildServer.vcs.patches;

import java.io.IOException;

public interface Patcher {

  void applyPatch() throws IOException;
}
