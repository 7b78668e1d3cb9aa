/* Stand-in for Subversive's extension manager: hands out the SVNKit connector when SVNKit is there. */
package org.eclipse.team.svn.core.extension;

import org.eclipse.team.svn.core.extension.factory.ISVNConnectorFactory;

public final class CoreExtensionsManager {

  private static final CoreExtensionsManager INSTANCE = new CoreExtensionsManager();

  private static final ISVNConnectorFactory SVNKIT = new ISVNConnectorFactory() {
    @Override
    public String getId() {
      return "org.eclipse.team.svn.connector.svnkit";
    }
  };

  private CoreExtensionsManager() {
  }

  public static CoreExtensionsManager instance() {
    return INSTANCE;
  }

  public ISVNConnectorFactory getSVNConnectorFactory() {
    try {
      Class.forName("org.tmatesoft.svn.core.wc.SVNClientManager");
      return SVNKIT;
    }
    catch (final ClassNotFoundException e) {
      return ISVNConnectorFactory.EMPTY;
    }
  }
}
