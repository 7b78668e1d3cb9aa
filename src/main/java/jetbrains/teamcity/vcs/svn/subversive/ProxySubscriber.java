/*
 * Wraps the Subversive update subscriber: it forwards most Team subscriber queries to that
 * subscriber and adds a delayed commit for a remote-run session. getSyncInfo drops in-sync
 * resources that are absent locally and wraps each remaining result in an SVNSyncInfo.
 * doDelayedCommit refreshes the session's resources and checks each path's recorded revision
 * against the working copy. It then applies the session patch, commits, and tells listeners which
 * resources were processed. In its finally block it applies the patcher's undo patch and refreshes
 * the resources and their SVN admin folders, whether the commit succeeded or not.
 */
package jetbrains.teamcity.vcs.svn.subversive;

import com.intellij.openapi.diagnostic.Logger;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jetbrains.buildServer.util.CollectionsUtil;
import jetbrains.buildServer.util.Converter;
import jetbrains.buildServer.vcs.patches.Patcher;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;
import jetbrains.teamcity.core.remote.LocalPatcher;
import jetbrains.teamcity.core.remote.PatcherHelper;
import jetbrains.teamcity.vcs.ITCCommitter;
import jetbrains.teamcity.vcs.svn.Messages;
import jetbrains.teamcity.vcs.svn.SVNUtil;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.mapping.ResourceMapping;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.diff.IDiff;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.subscribers.SubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.eclipse.team.svn.core.IStateFilter;
import org.eclipse.team.svn.core.connector.SVNConnectorException;
import org.eclipse.team.svn.core.operation.local.CommitOperation;
import org.eclipse.team.svn.core.resource.ILocalResource;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;
import org.eclipse.team.svn.core.synchronize.UpdateSubscriber;
import org.eclipse.team.svn.core.synchronize.UpdateSyncInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxySubscriber extends Subscriber implements ITCCommitter {

  private static final Logger LOG = Debug.Category.DEBUG_VCS.getLogger(ProxySubscriber.class);
  private static final Logger LOG_DETAILS =
      Debug.Category.DEBUG_VCS_DETAIL.getLogger(ProxySubscriber.class);

  /**
   * The single delegate, taken from the Subversive singleton in the constructor; every forwarding
   * method reads it.
   */
  private final UpdateSubscriber myUpdateSubscriber;

  public ProxySubscriber() {
    myUpdateSubscriber = UpdateSubscriber.instance();
  }

  @Override
  public String getName() {
    return "Proxy over " + myUpdateSubscriber.getName();
  }

  @Override
  public boolean isSupervised(final IResource resource) throws TeamException {
    return myUpdateSubscriber.isSupervised(resource);
  }

  @Override
  public IResource[] members(final IResource resource) throws TeamException {
    return myUpdateSubscriber.members(resource);
  }

  @Override
  public IResource[] roots() {
    final IResource[] roots = myUpdateSubscriber.roots();
    if (LOG_DETAILS.isDebugEnabled()) {
      LOG_DETAILS.debug("Invoked roots(). Replying " + Arrays.toString(roots));
    }
    return roots;
  }

  @Override
  public SyncInfo getSyncInfo(final IResource resource) throws TeamException {
    if (LOG_DETAILS.isDebugEnabled()) {
      LOG_DETAILS.debug("Asked for sync info about " + resource);
    }
    final SyncInfo info = myUpdateSubscriber.getSyncInfo(resource);
    if (info == null) {
      if (LOG_DETAILS.isDebugEnabled()) {
        LOG_DETAILS.debug("Info is null");
      }
      return null;
    }

    // skip in-sync resources that don't exist locally
    if ((info.getLocal() == null || !info.getLocal().exists())
        && info.getKind() == SyncInfo.IN_SYNC) {
      return null;
    }

    final UpdateSyncInfo updateSyncInfo = (UpdateSyncInfo) info;
    final SyncInfo svnSyncInfo = new SVNSyncInfo(updateSyncInfo);
    // SyncInfo.init() computes the kind through calculateKind, which SVNSyncInfo takes from the
    // wrapped info; without this call the kind would not be set.
    svnSyncInfo.init();
    if (LOG_DETAILS.isDebugEnabled()) {
      LOG_DETAILS.debug(
          "SVNSyncInfo is " + svnSyncInfo + " based on " + updateSyncInfo);
    }
    return svnSyncInfo;
  }

  @Override
  public IResourceVariantComparator getResourceComparator() {
    return myUpdateSubscriber.getResourceComparator();
  }

  @Override
  public void refresh(final IResource[] resources,
                      final int depth,
                      final IProgressMonitor monitor) throws TeamException {
    if (LOG_DETAILS.isDebugEnabled()) {
      LOG_DETAILS.debug(
          "Asked refresh on " + Arrays.toString(resources) + " with depth " + depth);
    }
    myUpdateSubscriber.refresh(resources, depth, monitor);
  }

  @Override
  public void prepare(final ITCRemoterunContext context,
                      SyncInfoTree changes,
                      final IProgressMonitor monitor) throws TeamException {
    // do nothing
  }

  /**
   * Resolves the session's paths to workspace resources and refreshes them to infinite depth, so
   * the validation that follows reads current state. The resolved array is returned so the caller
   * commits and later refreshes the same set.
   */
  private IResource[] doRefresh(@NotNull final IRemoteRunSessionData sessionData,
                                @NotNull final IProgressMonitor monitor)
      throws ValidationException, TeamException {
    try {
      final IResource[] resources = Util.findResources(sessionData.toPaths(), monitor);
      refresh(resources, IResource.DEPTH_INFINITE, monitor);
      return resources;
    }
    catch (final TeamException e) {
      // TeamException is a CoreException, so it must be caught first to pass through unchanged;
      // any other CoreException becomes a ValidationException with ERROR severity.
      throw e;
    }
    catch (final CoreException e) {
      throw new ValidationException(Util.createStatus(IStatus.ERROR, e));
    }
  }

  @Override
  public void doDelayedCommit(@NotNull final IRemoteRunSessionData sessionData,
               @NotNull final IProgressMonitor monitor)
      throws ValidationException, TeamException {
    final Collection<String> paths = sessionData.getPaths();
    if (paths.isEmpty()) {
      throw new ValidationException(
          new Status(IStatus.ERROR, "jetbrains.teamcity.core", 0,
              Messages.getString("SVNSubscriber.empty.paths.error.message"), null));
    }
    final Debug.TimestampMarker fullMarker = Debug.Category.PERFORMANCE_VCS
        .marker("ProxySubscriber.doDelayedCommit");
    final IResource[] resources = doRefresh(sessionData, monitor);

    // validate the lot
    final IStatus validationStatus =
        doBeforeCommitValidation(sessionData, paths, fullMarker);
    // A single ERROR child makes the MultiStatus fail. The commit is aborted before the patch is
    // applied, so the working copy is left untouched.
    if (!validationStatus.isOK()) {
      // abort commit
      throw new ValidationException(validationStatus);
    }

    final ArrayList<IResource> files = new ArrayList<IResource>();
    LocalPatcher patcher = null;
    // The catch below also catches the TeamException thrown for a failed commit status and wraps
    // it again through Util.createStatus.
    try {

      // remember the resources to refresh afterwards
      files.addAll(Arrays.asList(resources));

      // apply patch
      patcher = PatcherHelper.createPatcher(new File(""), sessionData);
      patcher.applyPatch();

      monitor.subTask(Messages.getString("SVNSubscriber.committing.step.name"));
      final String comment = sessionData.getComment();
      final CommitOperation operation =
          new CommitOperation(resources, comment, false, false);

      operation.run(monitor);

      final IStatus status = operation.getStatus();
      if (status.isOK()) {
        LOG_DETAILS.debug("Success. Committed "
            + Arrays.toString(operation.getProcessed()));
        LOG_DETAILS.debug("Processed "
            + Arrays.toString(operation.getProcessed()));
      }
      else {
        LOG_DETAILS.debug("Error due to committing to SVN:" + status);
      }
      if (operation.hasUnresolvedConflicts()) {
        LOG_DETAILS.debug("Unresolved conflicts: "
            + Arrays.toString(operation.getUnprocessed()));
      }
      // notify listeners of committed changes
      fireTeamResourceChange(Arrays.asList(operation.getProcessed()));
      if (!status.isOK()) {
        throw new TeamException(status);
      }
    }
    catch (final Exception e) {
      throw new TeamException(Util.createStatus(e));
    }
    finally {
      // The patcher is non-null only if createPatcher returned. It is closed first, and then its
      // undo patch is applied to restore the working copy. An IOException here is only logged, so
      // it does not replace an exception already propagating.
      if (patcher != null) {
        patcher.close();

        // restore original working copy
        try {
          final Patcher undoPatcher = patcher.createUndoPatcher();
          undoPatcher.applyPatch();
        }
        catch (final IOException e) {
          Debug.getInstance().log(Debug.DEBUG_PATCHER, e);
        }
      }
      refreshLocal(files, monitor);
    }
    // Reached only on success, because every failure path throws before this point.
    fullMarker.report("Summary");
  }

  /**
   * For each file it refreshes the file, the SVN admin folder beside it, and its parent. It does
   * the same for every workspace container mapped to the file's raw location and that container's
   * parent. The first CoreException ends the whole loop and is only logged, so later files stay
   * unrefreshed.
   */
  private void refreshLocal(final Collection<IResource> files,
                            final IProgressMonitor monitor) {
    // The admin folder name is turned into a relative path so getFolder can resolve it under any
    // container.
    final IPath svnAdminDirName = Path.fromOSString(SVNUtil.getAdminDirectoryName());
    try {
      // refresh committed resources together with their SVN metadata
      for (final IResource file : files) {
        final IPath path = file.getRawLocation();
        // refresh the resource itself
        file.refreshLocal(IResource.DEPTH_ONE, monitor);

        // refresh the SVN admin directory next to it
        IContainer adminDir = file.getParent().getFolder(svnAdminDirName);
        adminDir.refreshLocal(IResource.DEPTH_INFINITE, monitor);

        // refresh the parent's path to show modifications
        file.getParent().refreshLocal(IResource.DEPTH_ONE, monitor);

        // refresh other containers mapped to the same location and their SVN admin directories
        final IContainer[] containers =
            ResourcesPlugin.getWorkspace().getRoot().findContainersForLocation(path);
        // findContainersForLocation may yield null, which this guard tolerates.
        for (int j = 0; containers != null && j < containers.length; j++) {
          containers[j].refreshLocal(IResource.DEPTH_ONE, monitor);
          adminDir = containers[j].getFolder(svnAdminDirName);
          adminDir.refreshLocal(IResource.DEPTH_INFINITE, monitor);

          containers[j].getParent().refreshLocal(IResource.DEPTH_ONE, monitor);
          adminDir = containers[j].getParent().getFolder(svnAdminDirName);
          adminDir.refreshLocal(IResource.DEPTH_INFINITE, monitor);
        }
      }
    }
    catch (final CoreException e) {
      Debug.getInstance().log(Debug.DEBUG_PLATFORM, e);
    }
  }

  // abbreviation for convenience
  protected void fireTeamResourceChange(
      @NotNull final Collection<? extends IResource> resources) {
    fireTeamResourceChange(
        SubscriberChangeEvent.asSyncChangedDeltas(this, asResourceArray(resources)));
  }

  @NotNull
  private static IResource[] asResourceArray(
      @NotNull final Collection<? extends IResource> resources) {
    return resources.toArray(new IResource[resources.size()]);
  }

  /**
   * Each path is paired with the session's revision for it. The workspace revision is compared
   * with that value, and each mismatch adds an ERROR child whose message holds the file name, the
   * workspace revision and the expected revision. For example, session "120" against repository
   * revision 121 fails with 121 shown as the workspace value. An unavailable repository revision
   * is reported as "unknown".
   */
  private MultiStatus doBeforeCommitValidation(
      @NotNull final IRemoteRunSessionData sessionData,
      @NotNull final Collection<String> paths,
      @NotNull final Debug.TimestampMarker marker)
      throws TeamException {
    // check remote revision match, else abort!
    String mismatchingWorkspaceRevision;

    // pair each path with the revision recorded in the session
    final List<RevisionedFile> revisionedFiles =
        CollectionsUtil.convertCollection(paths, new Converter<RevisionedFile, String>() {
          @Override
          public RevisionedFile createFrom(@NotNull final String source) {
            return new RevisionedFile(new File(source).getAbsoluteFile(),
                sessionData.getVersion(source));
          }
        });

    final Debug.TimestampMarker validateResourceMarker = marker.createChild();
    Debug.getInstance().log(Debug.DEBUG_TEAMCITY,
        "Starting validation of RemoteRun Session");
    final MultiStatus validationStatus =
        new MultiStatus("jetbrains.teamcity.core", 0,
            Messages.getString("SVNSubscriber.validation.error.message"), null);
    for (final RevisionedFile rf : revisionedFiles) {

      // The resource is looked up by absolute path, matching the absolute File built for each path
      // above.
      final IResource resource = sessionData.getResource(rf.file.getAbsolutePath());
      LOG_DETAILS.debug("Resource " + resource);
      final ILocalResource localResource =
          SVNRemoteStorage.instance().asLocalResource(resource);
      LOG_DETAILS.debug("LocalResource " + localResource);
      LOG_DETAILS.debug("LocalResource Revision " + localResource.getRevision());
      // An unversioned or added resource has no repository revision to compare, so it passes only
      // in two cases. One is when the session also recorded "empty". The other is when it is a
      // copy whose source revision is not newer than the session's.
      if (IStateFilter.SF_UNVERSIONED.accept(localResource)
          || IStateFilter.SF_ADDED.accept(localResource)) {
        if ("empty".equals(rf.revision)) {
          continue;
        }
        // if the resource is the result of copy the revision is the copy source
        // revision
        if (localResource.isCopied()) {
          long revision = localResource.getRevision();
          // The session revision is parsed as a number, with -1 for anything non-numeric. A copy
          // from revision 118 passes against session "120", but against a non-numeric session
          // value 118 <= -1 fails.
          if (revision <= getRevisionLong(rf)) {
            continue;
          }
        }
        mismatchingWorkspaceRevision = "empty";
      }
      else {
        // look up against resource's repository resource.
        final IRepositoryResource repositoryResource =
            SVNRemoteStorage.instance().asRepositoryResource(resource);
        LOG_DETAILS.debug("RepoResource " + repositoryResource);
        final String revision = getRemoteRevision(repositoryResource);
        LOG_DETAILS.debug("RepoResource Revision " + revision);
        if (revision != null) {
          // This is a string comparison, so a null session revision never matches.
          if (revision.equals(rf.revision)) {
            continue;
          }
          mismatchingWorkspaceRevision = revision;
        }
        else {
          mismatchingWorkspaceRevision = "unknown";
        }
      }
      final String errorMessage = MessageFormat
          .format(
              Messages
                  .getString("SVNSubscriber.validation.error.version.mismatch.message"),
              rf.file.getName(), mismatchingWorkspaceRevision, rf.revision);
      validationStatus.add(Util.createStatus(IStatus.ERROR, errorMessage));
    }
    validateResourceMarker.report(MessageFormat.format(
        "{0} resources validated", revisionedFiles.size()));
    Debug.getInstance().log(Debug.DEBUG_TEAMCITY, "Validation done.");
    return validationStatus;
  }

  /**
   * Long.parseLong throws NumberFormatException for null as well as for non-numeric text, so both
   * cases yield -1.
   */
  private static long getRevisionLong(@NotNull final RevisionedFile rf) {
    try {
      return Long.parseLong(rf.revision);
    }
    catch (final NumberFormatException e) {
      return -1;
    }
  }

  @Nullable
  static String getRemoteRevision(@NotNull final IRepositoryResource repositoryResource) {
    long revision = -1;
    try {
      revision = repositoryResource.getRevision();
    }
    catch (final SVNConnectorException e) {
      // revision stays unknown
    }
    return (revision != -1) ? String.valueOf(revision) : null;
  }

  /**
   * Pairs a path's absolute file with the revision string the session recorded for it, which may
   * be null.
   */
  private static class RevisionedFile {
    @NotNull
    public final File file;
    @Nullable
    public final String revision;

    private RevisionedFile(@NotNull final File file, @Nullable final String revision) {
      this.file = file;
      this.revision = revision;
    }
  }

  @Override
  public void revert(final Collection<IResource> resources,
                     final IProgressMonitor monitor) throws TeamException {
    // unsupported
    throw new TeamException("Revert Unsupported", new UnsupportedOperationException());
  }

  @Override
  @Nullable
  public String getResourceURI(@NotNull final IResource local,
                               @NotNull final IProgressMonitor monitor)
      throws TeamException {
    return SVNSyncInfo.getRemoteID(local);
  }

  @Override
  public IDiff getDiff(final IResource resource) throws CoreException {
    return myUpdateSubscriber.getDiff(resource);
  }

  @Override
  public int getState(final ResourceMapping mapping,
                      final int stateMask,
                      final IProgressMonitor monitor) throws CoreException {
    return myUpdateSubscriber.getState(mapping, stateMask, monitor);
  }
}
