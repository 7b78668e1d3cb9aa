/* Stand-in for Subversive's IRepositoryResource: a workspace item as it stands in its repository. */
package org.eclipse.team.svn.core.resource;

import org.eclipse.team.svn.core.connector.SVNConnectorException;

public interface IRepositoryResource {

  IRepositoryLocation getRepositoryLocation();

  String getUrl();

  long getRevision() throws SVNConnectorException;
}
