package jetbrains.teamcity.vcs.svn.subversive;

import java.net.URI;
import java.util.Date;

import jetbrains.teamcity.core.remote.RemoteResource;
import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;
import org.eclipse.team.svn.core.resource.IRepositoryLocation;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.eclipse.team.svn.core.svnstorage.SVNRemoteStorage;
import org.eclipse.team.svn.core.synchronize.UpdateSyncInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SVNSyncInfo extends SyncInfo implements ITCSyncInfo {

  private final RemoteResource myRemoteResource;
  private final UpdateSyncInfo myInfo;

  public SVNSyncInfo(@NotNull final UpdateSyncInfo info) {
    super(info.getLocal(), info.getBase(), info.getRemote(), info.getComparator());
    myInfo = info;
    // Built once, after myInfo is assigned, because the overridden getLocal, getRevision and
    // getRemoteID all read myInfo.
    myRemoteResource =
        new RemoteResource(getLocal(), getRevision(), getRemoteID());
  }

  @Override
  public RemoteResource getRemoteResource() {
    return myRemoteResource;
  }

  @Override
  public boolean isCopied() {
    return myInfo.getLocalResource().isCopied();
  }

  @Override
  public String getChangelist() {
    // Changelists are never reported: this always returns null.
    return null;
  }

  @Override
  public URI getLocalURI() {
    return getLocal().getLocationURI();
  }

  @Override
  public String getRemoteID() {
    return getRemoteID(myInfo.getLocalResource()
        .getResource());
  }

  @Nullable
  public static String getRemoteID(@NotNull final IResource iResource) {
    final IRepositoryResource resource =
        SVNRemoteStorage.instance().asRepositoryResource(iResource);

    if (resource == null) {
      // no repository resource
      return null;
    }

    final IRepositoryLocation repo = resource.getRepositoryLocation();
    final String resourceUrl = resource.getUrl();
    final String repoUrl = repo.getRepositoryRootUrl();
    if (!resourceUrl.startsWith(repoUrl)) {
      throw new RuntimeException(String.format("Cannot calculate remote ID for resource '%s'. ResourceUrl='%s' RepoRootUrl='%s'",
          iResource, resourceUrl, repoUrl));
    }

    String pathUpToRoot;
    if (resourceUrl.equals(repoUrl)) {
      pathUpToRoot = "";
    } else {
      // Skipping one extra character drops the separator slash that follows the root.
      pathUpToRoot = resourceUrl.substring(repoUrl.length() + 1);
    }

    String uuid = repo.getRepositoryUUID();

    return "svn://" + uuid + "|" + pathUpToRoot;
  }


  @Override
  public String getRevision() {
    final long revision = myInfo.getLocalResource().getRevision();
    final int kind = myInfo.getKind();

    final IResource local = myInfo.getLocal();
    if (local != null && getChange(kind) == SyncInfo.DELETION
        && getDirection(kind) == SyncInfo.OUTGOING) {
      // outgoing deletion: take the revision from the repository
      final IRepositoryResource repositoryResource =
          SVNRemoteStorage.instance().asRepositoryResource(local);

      // look up against resource's repository resource.
      final String rr = ProxySubscriber.getRemoteRevision(repositoryResource);
      return (rr == null) ? "empty" : rr;
    }
    return (revision != -1) ? String.valueOf(revision) : "empty";
  }

  @Override
  public Date getRevisionDate(final IProgressMonitor monitor) {
    return new Date(myInfo.getRemoteChangeResource().getLastCommitDate());
  }

  @Override
  public IResource getLocal() {
    return myInfo.getLocal();
  }

  @Override
  public String getLocalContentIdentifier() {
    return myInfo.getLocalContentIdentifier();
  }

  @Override
  public IResourceVariant getBase() {
    return myInfo.getBase();
  }

  @Override
  public IResourceVariant getRemote() {
    return myInfo.getRemote();
  }

  @Override
  protected int calculateKind() throws TeamException {
    return myInfo.getKind();
  }
}
