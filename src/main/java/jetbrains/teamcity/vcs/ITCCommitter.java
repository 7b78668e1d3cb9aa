/*
 * Defines what a VCS committer must do for remote runs. It prepares from a context and a tree of
 * changes, commits a captured session later, reverts resources, and gives a resource's remote URI.
 * Failures are reported as TeamException. A delayed commit can also raise ValidationException,
 * which wraps an IStatus describing why the session was rejected.
 */
package jetbrains.teamcity.vcs;

import java.util.Collection;

import jetbrains.teamcity.core.remote.IRemoteRunSessionData;
import jetbrains.teamcity.core.remote.ITCRemoterunContext;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfoTree;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ITCCommitter {

  void prepare(ITCRemoterunContext context, SyncInfoTree changes, IProgressMonitor monitor)
      throws TeamException;

  /**
   * In ProxySubscriberTest, a session with no paths, or with a base revision different from the
   * working copy's, gives ValidationException. An SVN commit that fails for being out of date
   * gives a plain TeamException.
   */
  void doDelayedCommit(@NotNull IRemoteRunSessionData sessionData, @NotNull IProgressMonitor monitor)
      throws ValidationException, TeamException;

  void revert(Collection<IResource> resources, IProgressMonitor monitor) throws TeamException;

  /**
   * May return null when no remote URI can be given for the resource.
   */
  @Nullable
  String getResourceURI(@NotNull IResource local, @NotNull IProgressMonitor monitor)
      throws TeamException;

  /**
   * Carries its reason in the IStatus. The tests read the message from the status itself for an
   * empty session, and from its first child for a version mismatch.
   */
  class ValidationException extends CoreException {

    public ValidationException(@NotNull final IStatus status) {
      super(status);
    }
  }
}
