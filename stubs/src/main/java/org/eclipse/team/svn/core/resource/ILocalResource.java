/* Stand-in for Subversive's ILocalResource: a workspace item's SVN state in its working copy. */
package org.eclipse.team.svn.core.resource;

import org.eclipse.core.resources.IResource;
import org.tmatesoft.svn.core.wc.SVNStatusType;

public interface ILocalResource {

  IResource getResource();

  long getRevision();

  boolean isCopied();

  SVNStatusType getStatus();

  long getLastCommitDate();
}
