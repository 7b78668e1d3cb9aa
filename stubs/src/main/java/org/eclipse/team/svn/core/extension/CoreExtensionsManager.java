/* Stand-in for Subversive's extension manager: hands out the SVNKit connector. */
package org.eclipse.team.svn.core.extension;

import org.eclipse.team.svn.core.extension.factory.ISVNConnectorFactory;

public final class CoreExtensionsManager {

  private static final CoreExtensionsManager INSTANCE = new CoreExtensionsManager();

  public static CoreExtensionsManager instance() {
    return INSTANCE;
  }

  public ISVNConnectorFactory getSVNConnectorFactory() {
    // This stub picks the connector by whether SVNKit is present; Subversive uses the preferred
    // connector.
    try {
      Class.forName("org.tmatesoft.svn.core.wc.SVNClientManager");
      return () -> "org.eclipse.team.svn.connector.svnkit";
    }
    catch (final ClassNotFoundException e) {
      return ISVNConnectorFactory.EMPTY;
    }
  }
}
