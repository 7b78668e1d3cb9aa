/* Stand-in for Subversive's SVNRemoteStorage: an item's SVN state, read through SVNKit. */
package org.eclipse.team.svn.core.svnstorage;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.team.svn.core.resource.*;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.*;

public final class SVNRemoteStorage {

  private static final SVNRemoteStorage INSTANCE = new SVNRemoteStorage();

  private final SVNClientManager myClients = SVNClientManager.newInstance();

  private SVNRemoteStorage() {
  }

  public static SVNRemoteStorage instance() {
    return INSTANCE;
  }

  @NotNull
  public synchronized ILocalResource asLocalResource(@NotNull final IResource resource) {
    SVNStatus status = null;
    try {
      // This stub reads status straight from SVNKit on each call. Subversive goes through its
      // configured connector instead.
      status = myClients.getStatusClient().doStatus(resource.getLocation().toFile(), false);
    }
    catch (final SVNException e) {
      // not in a working copy
    }
    final boolean versioned = status != null && status.getNodeStatus() != SVNStatusType.STATUS_UNVERSIONED;
    return new LocalResource(resource,
        versioned ? status.getRevision().getNumber() : -1,
        versioned && status.isCopied(),
        status == null ? SVNStatusType.STATUS_UNVERSIONED : status.getNodeStatus(),
        versioned && status.getCommittedDate() != null ? status.getCommittedDate().getTime() : 0);
  }

  @Nullable
  public synchronized IRepositoryResource asRepositoryResource(@NotNull final IResource resource) {
    final File file = resource.getLocation().toFile();
    final SVNInfo info = info(file);
    final SVNInfo known = info != null ? info : info(file.getParentFile());
    try {
      return known == null ? null : new RepositoryResource(
          info != null ? info.getURL().toString() : known.getURL().appendPath(file.getName(), false).toString(),
          info != null ? info.getRevision().getNumber() : -1,
          known.getRepositoryRootURL().toString(), known.getRepositoryUUID());
    }
    catch (final SVNException e) {
      return null;
    }
  }

  @Nullable
  private SVNInfo info(@NotNull final File file) {
    try {
      return myClients.getWCClient().doInfo(file, SVNRevision.UNDEFINED);
    }
    catch (final SVNException e) {
      return null;
    }
  }

  private record LocalResource(IResource getResource, long getRevision, boolean isCopied,
                               SVNStatusType getStatus, long getLastCommitDate) implements ILocalResource {
  }

  private record RepositoryResource(String getUrl, long getRevision, String getRepositoryRootUrl,
                                    String getRepositoryUUID) implements IRepositoryResource, IRepositoryLocation {

    @Override
    public IRepositoryLocation getRepositoryLocation() {
      return this;
    }
  }
}
