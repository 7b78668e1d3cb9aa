/*
 * Reads texts from the jetbrains.teamcity.vcs.svn.messages bundle, which is loaded once for the
 * default locale. An unknown key throws MissingResourceException.
 */
package jetbrains.teamcity.vcs.svn;

import java.util.ResourceBundle;

import org.jetbrains.annotations.NotNull;

public final class Messages {

  private static final ResourceBundle BUNDLE =
      ResourceBundle.getBundle("jetbrains.teamcity.vcs.svn.messages");

  private Messages() {
  }

  @NotNull
  public static String getString(@NotNull final String key) {
    return BUNDLE.getString(key);
  }
}
