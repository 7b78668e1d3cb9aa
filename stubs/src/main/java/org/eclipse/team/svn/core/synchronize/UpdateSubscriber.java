/* Stand-in for Subversive's UpdateSubscriber: working copies' sync state through SVNKit. */
package org.eclipse.team.svn.core.synchronize;

import java.io.File;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.*;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.eclipse.team.svn.core.resource.ILocalResource;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;
import org.tmatesoft.svn.core.*;
import org.tmatesoft.svn.core.wc.*;

/**
 * Computes sync state from SVNKit status calls. refresh runs a remote status below each given
 * resource and caches every entry with a remote change in myIncoming, keyed by file. getSyncInfo
 * then combines the local status with any cached entry, so incoming changes show only after a
 * refresh. All status calls go through one synchronized method that shares one client manager.
 */
public final class UpdateSubscriber extends Subscriber {

  private static final UpdateSubscriber INSTANCE = new UpdateSubscriber();

  private static final IResourceVariantComparator COMPARATOR = new IResourceVariantComparator() {
    public boolean compare(final IResource local, final IResourceVariant remote) {
      return remote == null && !local.exists();
    }

    public boolean compare(final IResourceVariant base, final IResourceVariant remote) {
      return base == remote;
    }

    public boolean isThreeWay() {
      return true;
    }
  };

  private final SVNClientManager myClients = SVNClientManager.newInstance();
  private final Map<File, SVNStatus> myIncoming = new ConcurrentHashMap<File, SVNStatus>();

  public static UpdateSubscriber instance() {
    return INSTANCE;
  }

  @Override
  public String getName() {
    return "SVN Update";
  }

  @Override
  public boolean isSupervised(final IResource resource) {
    return !".svn".equals(resource.getName())
        && SVNRemoteStorage.instance().asRepositoryResource(resource) != null;
  }

  @Override
  public IResource[] members(final IResource resource) throws TeamException {
    final List<IResource> members = new ArrayList<IResource>();
    if (resource instanceof IContainer container && resource.isAccessible()) {
      try {
        for (final IResource member : container.members()) {
          if (!".svn".equals(member.getName())) {
            members.add(member);
          }
        }
      }
      catch (final CoreException e) {
        throw TeamException.asTeamException(e);
      }
      final File dir = container.getLocation().toFile();
      status(dir, SVNDepth.IMMEDIATES, false, status -> {
        final File file = status.getFile();
        if (!file.exists() && dir.equals(file.getParentFile())) {
          final Path name = new Path(file.getName());
          members.add(status.getKind() == SVNNodeKind.DIR ? container.getFolder(name) : container.getFile(name));
        }
      });
    }
    return members.toArray(new IResource[0]);
  }

  @Override
  public IResource[] roots() {
    final List<IResource> roots = new ArrayList<IResource>();
    for (final IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      if (project.isAccessible() && SVNWCUtil.isVersionedDirectory(project.getLocation().toFile())) {
        roots.add(project);
      }
    }
    return roots.toArray(new IResource[0]);
  }

  @Override
  public SyncInfo getSyncInfo(final IResource resource) throws TeamException {
    if (!isSupervised(resource)) {
      return null;
    }
    final ILocalResource local = SVNRemoteStorage.instance().asLocalResource(resource);
    final SVNStatus incoming = myIncoming.get(resource.getLocation().toFile());
    final int change = getChange(local.getStatus());
    int kind = change == SyncInfo.IN_SYNC ? change : SyncInfo.OUTGOING | change;
    long date = local.getLastCommitDate();
    if (incoming != null) {
      kind = kind == SyncInfo.IN_SYNC ? SyncInfo.INCOMING | getChange(incoming.getRemoteNodeStatus())
          : SyncInfo.CONFLICTING | change;
      date = incoming.getRemoteDate() != null ? incoming.getRemoteDate().getTime() : date;
    }
    final UpdateSyncInfo info = new UpdateSyncInfo(local, kind, date, COMPARATOR);
    info.init();
    return info;
  }

  @Override
  public IResourceVariantComparator getResourceComparator() {
    return COMPARATOR;
  }

  @Override
  public void refresh(final IResource[] resources, final int depth, final IProgressMonitor monitor)
      throws TeamException {
    for (final IResource resource : resources) {
      final File root = resource.getLocation().toFile();
      myIncoming.keySet().removeIf(file -> file.toPath().startsWith(root.toPath()));
      status(root, depth == IResource.DEPTH_INFINITE ? SVNDepth.INFINITY
          : depth == IResource.DEPTH_ONE ? SVNDepth.IMMEDIATES : SVNDepth.EMPTY, true, status -> {
        if (status.getRemoteNodeStatus() != null && status.getRemoteNodeStatus() != SVNStatusType.STATUS_NONE) {
          myIncoming.put(status.getFile(), status);
        }
      });
    }
  }

  private synchronized void status(final File file, final SVNDepth depth, final boolean remote,
                                   final ISVNStatusHandler handler) throws TeamException {
    try {
      myClients.getStatusClient().doStatus(file, SVNRevision.HEAD, depth, remote, false, false, false, handler, null);
    }
    catch (final SVNException e) {
      throw new TeamException(e.getMessage(), e);
    }
  }

  private static int getChange(final SVNStatusType status) {
    if (status == SVNStatusType.STATUS_ADDED || status == SVNStatusType.STATUS_UNVERSIONED) {
      return SyncInfo.ADDITION;
    }
    if (status == SVNStatusType.STATUS_DELETED || status == SVNStatusType.STATUS_MISSING) {
      return SyncInfo.DELETION;
    }
    return status == SVNStatusType.STATUS_MODIFIED || status == SVNStatusType.STATUS_REPLACED
        || status == SVNStatusType.STATUS_CONFLICTED ? SyncInfo.CHANGE : SyncInfo.IN_SYNC;
  }
}
