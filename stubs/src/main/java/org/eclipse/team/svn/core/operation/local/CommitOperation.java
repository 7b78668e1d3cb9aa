/* Stand-in for Subversive's CommitOperation: commits workspace items through SVNKit, adding unversioned and deleting missing ones first. */
package org.eclipse.team.svn.core.operation.local;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;

public class CommitOperation {

  private final IResource[] myResources;
  private final String myMessage;
  private final boolean myKeepLocks;
  private final boolean myForce;
  private final List<IResource> myProcessed = new ArrayList<IResource>();
  private IStatus myStatus = Status.OK_STATUS;
  private boolean myUnresolvedConflicts;

  public CommitOperation(final IResource[] resources, final String message,
                         final boolean keepLocks, final boolean force) {
    myResources = resources;
    myMessage = message;
    myKeepLocks = keepLocks;
    myForce = force;
  }

  public void run(final IProgressMonitor monitor) {
    final SVNClientManager clients = SVNClientManager.newInstance();
    try {
      final List<IResource> resources = new ArrayList<IResource>();
      final List<File> files = new ArrayList<File>();
      for (final IResource resource : myResources) {
        final File file = resource.getLocation().toFile();
        final SVNStatus status = clients.getStatusClient().doStatus(file, false);
        if (status.isConflicted()) {
          myUnresolvedConflicts = true;
          continue;
        }
        if (status.getNodeStatus() == SVNStatusType.STATUS_UNVERSIONED) {
          clients.getWCClient().doAdd(file, false, false, false, SVNDepth.EMPTY, false, false);
        }
        else if (status.getNodeStatus() == SVNStatusType.STATUS_MISSING) {
          clients.getWCClient().doDelete(file, true, false);
        }
        resources.add(resource);
        files.add(file);
      }
      final SVNCommitInfo info = clients.getCommitClient().doCommit(files.toArray(new File[files.size()]),
          myKeepLocks, myMessage, null, null, false, myForce, SVNDepth.EMPTY);
      if (info.getErrorMessage() != null) {
        myStatus = new Status(IStatus.ERROR, "org.eclipse.team.svn.core", info.getErrorMessage().getFullMessage());
      }
      else {
        myProcessed.addAll(resources);
      }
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
    return myProcessed.toArray(new IResource[myProcessed.size()]);
  }

  public IResource[] getUnprocessed() {
    final List<IResource> unprocessed = new ArrayList<IResource>(Arrays.asList(myResources));
    unprocessed.removeAll(myProcessed);
    return unprocessed.toArray(new IResource[unprocessed.size()]);
  }

  public boolean hasUnresolvedConflicts() {
    return myUnresolvedConflicts;
  }
}
