/* Stand-in for Subversive's IStateFilter: selects local resources by their SVN state. */
package org.eclipse.team.svn.core;

import org.eclipse.team.svn.core.resource.ILocalResource;
import org.tmatesoft.svn.core.wc.SVNStatusType;

public interface IStateFilter {

  IStateFilter SF_UNVERSIONED = resource -> resource.getStatus() == SVNStatusType.STATUS_UNVERSIONED;

  IStateFilter SF_ADDED = resource -> resource.getStatus() == SVNStatusType.STATUS_ADDED;

  boolean accept(ILocalResource resource);
}
