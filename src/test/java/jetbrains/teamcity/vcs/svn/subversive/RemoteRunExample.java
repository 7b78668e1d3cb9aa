/*
 * A command-line run of the whole flow. It starts a host with a temporary workspace and imports
 * the working copy given as args[0]. If the provider is active, it refreshes every subscriber
 * root, then collects and prints each out-of-sync item's kind, revision, remote ID and revision
 * date. When args[1] is given, it commits the outgoing items as a session with that comment and
 * prints the repository's HEAD revision. The final System.exit ends the JVM even though the
 * started framework is still running.
 */
package jetbrains.teamcity.vcs.svn.subversive;

import host.EclipseHost;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import jetbrains.teamcity.core.remote.RemoteRunSessionData;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.core.synchronize.*;
import org.tmatesoft.svn.core.wc.*;

public final class RemoteRunExample {

  public static void main(final String[] args) throws Exception {
    EclipseHost.start(Files.createTempDirectory("workspace").toFile());
    // args[0] is required; without it this line throws ArrayIndexOutOfBoundsException.
    EclipseHost.importProject(new File(args[0]));
    final SubversiveSvnKitRemoteRunProvider provider = new SubversiveSvnKitRemoteRunProvider();
    System.out.println("active: " + provider.isActive() + ", order: " + provider.getOrderId() + " " + provider.getConstraint());
    if (provider.isActive()) {
      final ProxySubscriber subscriber = (ProxySubscriber) provider.getSubscriber();
      final NullProgressMonitor monitor = new NullProgressMonitor();
      // The refresh comes before collecting, so incoming changes are included in the printout.
      subscriber.refresh(subscriber.roots(), IResource.DEPTH_INFINITE, monitor);
      final SyncInfoSet changes = new SyncInfoSet();
      subscriber.collectOutOfSync(subscriber.roots(), IResource.DEPTH_INFINITE, changes, monitor);
      final List<SVNSyncInfo> outgoing = new ArrayList<SVNSyncInfo>();
      for (final SyncInfo change : changes.getSyncInfos()) {
        final SVNSyncInfo info = (SVNSyncInfo) change;
        System.out.println(SyncInfo.kindToString(info.getKind()) + " " + info.getRevision() + " "
            + info.getRemoteID() + " " + info.getRevisionDate(monitor));
        // getDirection masks out the change type. OUTGOING with CHANGE, ADDITION or DELETION all
        // match here, while CONFLICTING items, which carry both direction bits, are skipped.
        if (SyncInfo.getDirection(info.getKind()) == SyncInfo.OUTGOING) {
          outgoing.add(info);
        }
      }
      if (args.length > 1) {
        // The session captures file contents at this point; args[1] becomes its comment.
        subscriber.doDelayedCommit(new RemoteRunSessionData(outgoing, args[1]), monitor);
        // Asking for HEAD queries the repository, so this shows the revision the commit just
        // created.
        System.out.println("repository revision: " + SVNClientManager.newInstance().getWCClient()
            .doInfo(new File(args[0]), SVNRevision.HEAD).getRevision());
      }
    }
    System.exit(0);
  }
}
