/*
 * Gives the name of the Subversion working-copy admin folder.
 */
package jetbrains.teamcity.vcs.svn;

import org.jetbrains.annotations.NotNull;

public final class SVNUtil {

  private SVNUtil() {
  }

  @NotNull
  public static String getAdminDirectoryName() {
    return ".svn";
  }
}
