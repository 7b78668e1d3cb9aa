/* Stand-in for Subversive's SVNRemoteStorage: reads a workspace item's SVN state from its working copy through SVNKit. */
package org.eclipse.team.svn.core.svnstorage;

import java.io.File;

import org.eclipse.core.resources.IResource;
import org.eclipse.team.svn.core.resource.ILocalResource;
import org.eclipse.team.svn.core.resource.IRepositoryLocation;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;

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
    if (info != null) {
      return new RepositoryResource(info, info.getURL(), info.getRevision().getNumber());
    }
    final SVNInfo parent = info(file.getParentFile());
    if (parent == null) {
      return null;
    }
    try {
      return new RepositoryResource(parent, parent.getURL().appendPath(file.getName(), false), -1);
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

  private static final class LocalResource implements ILocalResource {

    private final IResource myResource;
    private final long myRevision;
    private final boolean myCopied;
    private final SVNStatusType myStatus;
    private final long myLastCommitDate;

    private LocalResource(final IResource resource, final long revision, final boolean copied,
                          final SVNStatusType status, final long lastCommitDate) {
      myResource = resource;
      myRevision = revision;
      myCopied = copied;
      myStatus = status;
      myLastCommitDate = lastCommitDate;
    }

    public IResource getResource() {
      return myResource;
    }

    public long getRevision() {
      return myRevision;
    }

    public boolean isCopied() {
      return myCopied;
    }

    public SVNStatusType getStatus() {
      return myStatus;
    }

    public long getLastCommitDate() {
      return myLastCommitDate;
    }
  }

  private static final class RepositoryResource implements IRepositoryResource, IRepositoryLocation {

    private final SVNInfo myInfo;
    private final SVNURL myUrl;
    private final long myRevision;

    private RepositoryResource(final SVNInfo info, final SVNURL url, final long revision) {
      myInfo = info;
      myUrl = url;
      myRevision = revision;
    }

    public IRepositoryLocation getRepositoryLocation() {
      return this;
    }

    public String getUrl() {
      return myUrl.toString();
    }

    public long getRevision() {
      return myRevision;
    }

    public String getRepositoryRootUrl() {
      return myInfo.getRepositoryRootURL().toString();
    }

    public String getRepositoryUUID() {
      return myInfo.getRepositoryUUID();
    }
  }
}
