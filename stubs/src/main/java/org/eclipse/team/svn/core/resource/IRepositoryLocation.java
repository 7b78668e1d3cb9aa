/* Stand-in for Subversive's IRepositoryLocation: the repository an item comes from. */
package org.eclipse.team.svn.core.resource;

public interface IRepositoryLocation {

  String getRepositoryRootUrl();

  String getRepositoryUUID();
}
