/* Stand-in for Subversive's UpdateSubscriber: the sync state of the workspace's SVN working copies through SVNKit. */
package org.eclipse.team.svn.core.synchronize;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.eclipse.team.svn.core.resource.ILocalResource;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public final class UpdateSubscriber extends Subscriber {

  private static final UpdateSubscriber INSTANCE = new UpdateSubscriber();

  private static final IResourceVariantComparator COMPARATOR = new IResourceVariantComparator() {
    @Override
    public boolean compare(final IResource local, final IResourceVariant remote) {
      return remote == null && !local.exists();
    }

    @Override
    public boolean compare(final IResourceVariant base, final IResourceVariant remote) {
      return base == remote;
    }

    @Override
    public boolean isThreeWay() {
      return true;
    }
  };

  private final SVNClientManager myClients = SVNClientManager.newInstance();
  private final Map<File, SVNStatus> myIncoming = new ConcurrentHashMap<File, SVNStatus>();

  private UpdateSubscriber() {
  }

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
    if (!(resource instanceof IContainer) || !resource.isAccessible()) {
      return new IResource[0];
    }
    final IContainer container = (IContainer) resource;
    final List<IResource> members = new ArrayList<IResource>();
    try {
      for (final IResource member : container.members()) {
        if (!".svn".equals(member.getName())) {
          members.add(member);
        }
      }
      status(container.getLocation().toFile(), SVNDepth.IMMEDIATES, false, new ISVNStatusHandler() {
        @Override
        public void handleStatus(final SVNStatus status) {
          final File file = status.getFile();
          if (!file.exists() && file.getParentFile().equals(container.getLocation().toFile())) {
            final Path name = new Path(file.getName());
            members.add(status.getKind() == SVNNodeKind.DIR ? container.getFolder(name) : container.getFile(name));
          }
        }
      });
    }
    catch (final CoreException e) {
      throw TeamException.asTeamException(e);
    }
    return members.toArray(new IResource[members.size()]);
  }

  @Override
  public IResource[] roots() {
    final List<IResource> roots = new ArrayList<IResource>();
    for (final IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      if (project.isAccessible() && SVNWCUtil.isVersionedDirectory(project.getLocation().toFile())) {
        roots.add(project);
      }
    }
    return roots.toArray(new IResource[roots.size()]);
  }

  @Override
  public SyncInfo getSyncInfo(final IResource resource) throws TeamException {
    if (!isSupervised(resource)) {
      return null;
    }
    final ILocalResource local = SVNRemoteStorage.instance().asLocalResource(resource);
    final SVNStatus incoming = myIncoming.get(resource.getLocation().toFile());
    int kind = getChange(local.getStatus());
    if (kind != SyncInfo.IN_SYNC) {
      kind |= SyncInfo.OUTGOING;
    }
    long date = local.getLastCommitDate();
    if (incoming != null) {
      final int change = getChange(incoming.getRemoteNodeStatus());
      kind = kind == SyncInfo.IN_SYNC ? SyncInfo.INCOMING | change : SyncInfo.CONFLICTING | (kind & SyncInfo.CHANGE_MASK);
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
          : depth == IResource.DEPTH_ONE ? SVNDepth.IMMEDIATES : SVNDepth.EMPTY, true, new ISVNStatusHandler() {
        @Override
        public void handleStatus(final SVNStatus status) {
          if (status.getRemoteNodeStatus() != null && status.getRemoteNodeStatus() != SVNStatusType.STATUS_NONE) {
            myIncoming.put(status.getFile(), status);
          }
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
    if (status == SVNStatusType.STATUS_MODIFIED || status == SVNStatusType.STATUS_REPLACED
        || status == SVNStatusType.STATUS_CONFLICTED) {
      return SyncInfo.CHANGE;
    }
    return SyncInfo.IN_SYNC;
  }
}
