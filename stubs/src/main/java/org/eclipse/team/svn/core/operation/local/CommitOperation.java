/* Stand-in for Subversive's CommitOperation: commits through SVNKit. */
package org.eclipse.team.svn.core.operation.local;

import java.io.File;
import java.util.*;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.*;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.*;

public class CommitOperation {

  private final List<IResource> myResources = new ArrayList<IResource>();
  private final List<IResource> myProcessed = new ArrayList<IResource>();
  private final String myMessage;
  private final boolean myKeepLocks;
  private final boolean myForce;
  private IStatus myStatus = Status.OK_STATUS;
  private boolean myUnresolvedConflicts;

  public CommitOperation(final IResource[] resources, final String message,
                         final boolean keepLocks, final boolean force) {
    myResources.addAll(Arrays.asList(resources));
    myMessage = message;
    myKeepLocks = keepLocks;
    myForce = force;
  }

  public void run(final IProgressMonitor monitor) {
    // This stub calls SVNKit directly and ignores the monitor. Subversive's CommitOperation goes
    // through the repository location's connector and reports progress.
    final SVNClientManager clients = SVNClientManager.newInstance();
    try {
      final List<File> files = new ArrayList<File>();
      for (final IResource resource : myResources) {
        final File file = resource.getLocation().toFile();
        final SVNStatus status = clients.getStatusClient().doStatus(file, false);
        myUnresolvedConflicts |= status.isConflicted();
        if (status.getNodeStatus() == SVNStatusType.STATUS_UNVERSIONED) {
          clients.getWCClient().doAdd(file, false, false, false, SVNDepth.EMPTY, false, false);
        }
        else if (status.getNodeStatus() == SVNStatusType.STATUS_MISSING) {
          clients.getWCClient().doDelete(file, true, false);
        }
        files.add(file);
      }
      clients.getCommitClient().doCommit(files.toArray(new File[0]), myKeepLocks, myMessage,
          null, null, false, myForce, SVNDepth.EMPTY);
      myProcessed.addAll(myResources);
    }
    catch (final SVNException e) {
      myStatus = new Status(IStatus.ERROR, "org.eclipse.team.svn.core", e.getMessage(), e);
    }
    finally {
      clients.dispose();
    }
  }

  public IStatus getStatus() {
    return myStatus;
  }

  public IResource[] getProcessed() {
    return myProcessed.toArray(new IResource[0]);
  }

  public IResource[] getUnprocessed() {
    final List<IResource> unprocessed = new ArrayList<IResource>(myResources);
    unprocessed.removeAll(myProcessed);
    return unprocessed.toArray(new IResource[0]);
  }

  public boolean hasUnresolvedConflicts() {
    return myUnresolvedConflicts;
  }
}
