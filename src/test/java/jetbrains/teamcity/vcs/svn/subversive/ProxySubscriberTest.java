/*
 * Runs ProxySubscriber against a real local SVN repository inside an Eclipse host. The host and
 * subscriber are created once for the class and shared by every test. Each test gets a fresh
 * repository holding three imported files at revision 1, and a working copy of it imported as a
 * project. The working copy then has changed.txt edited, new.txt added without svn add,
 * deleted.txt removed from disk, and same.txt left alone. The tests check the sync kinds,
 * revisions and remote IDs, incoming changes after a commit from another checkout, and delayed
 * commits from a snapshot session.
 */
package jetbrains.teamcity.vcs.svn.subversive;

import host.EclipseHost;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.*;

import jetbrains.teamcity.core.remote.RemoteRunSessionData;
import jetbrains.teamcity.vcs.ITCCommitter.ValidationException;
import jetbrains.teamcity.vcs.svn.Messages;

import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.ISubscriberChangeEvent;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.*;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.*;

import static org.junit.Assert.*;

public class ProxySubscriberTest {

  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();
  /**
   * A single SVNKit client manager handles setup, checkouts and commits from other working copies.
   */
  private static final SVNClientManager SVN = SVNClientManager.newInstance();
  private static final NullProgressMonitor MONITOR = new NullProgressMonitor();
  /**
   * This is static: it is made once in startHost and then sees each test's new project through the
   * shared workspace.
   */
  private static ProxySubscriber subscriber;

  private SVNURL myUrl;
  private File myWc;
  private IProject myProject;

  @BeforeClass
  public static void startHost() throws Exception {
    EclipseHost.start(TMP.newFolder());
    // The host must be running before the provider can build its subscriber.
    subscriber = (ProxySubscriber) new SubversiveSvnKitRemoteRunProvider().getSubscriber();
  }

  @Before
  public void makeWorkingCopy() throws Exception {
    final File content = TMP.newFolder();
    for (final String name : new String[] {"changed.txt", "deleted.txt", "same.txt"}) {
      // Each file's initial content is its own name, e.g. same.txt contains "same.txt".
      Files.writeString(new File(content, name).toPath(), name);
    }
    // Creates a file-based repository with revision properties enabled, which refuses to overwrite
    // an existing one. The import below becomes revision 1.
    myUrl = SVNRepositoryFactory.createLocalRepository(TMP.newFolder(), true, false);
    SVN.getCommitClient().doImport(content, myUrl, "import", null, false, false, SVNDepth.INFINITY);
    myWc = checkout();
    // The project takes the working copy folder's name and location, so project files map onto it.
    myProject = EclipseHost.importProject(myWc);
    // Together these three edits give one outgoing change, one addition and one deletion.
    Files.writeString(file("changed.txt"), "changed");
    Files.writeString(file("new.txt"), "new");
    Files.delete(file("deleted.txt"));
    // The edits bypassed the workspace, so it must refresh before the subscriber can see them.
    myProject.refreshLocal(IResource.DEPTH_INFINITE, MONITOR);
  }

  @Test
  public void reportsOutgoingChangesWithRevisionsAndIds() throws Exception {
    final String uuid = SVN.getWCClient().doInfo(myWc, SVNRevision.UNDEFINED).getRepositoryUUID();
    assertEquals("svn://" + uuid + "|changed.txt", assertInfo("changed.txt", SyncInfo.OUTGOING | SyncInfo.CHANGE, "1").getRemoteID());
    assertEquals("svn://" + uuid + "|changed.txt", subscriber.getResourceURI(myProject.getFile("changed.txt"), MONITOR));
    // An unversioned new file reports the revision "empty" instead of a number.
    assertEquals("svn://" + uuid + "|new.txt", assertInfo("new.txt", SyncInfo.OUTGOING | SyncInfo.ADDITION, "empty").getRemoteID());
    // A deleted file still reports its base revision, 1.
    assertInfo("deleted.txt", SyncInfo.OUTGOING | SyncInfo.DELETION, "1");
    assertInfo("same.txt", SyncInfo.IN_SYNC, "1");
    final SyncInfoSet changes = new SyncInfoSet();
    subscriber.collectOutOfSync(new IResource[] {myProject}, IResource.DEPTH_INFINITE, changes, MONITOR);
    assertEquals(4, changes.size());
  }

  @Test
  public void refreshReportsIncomingChanges() throws Exception {
    // This makes revision 2 in the repository and leaves myWc at revision 1.
    commitElsewhere("same.txt");
    // Refreshing fetches the remote state, so same.txt shows an incoming change while its local
    // base stays at 1.
    subscriber.refresh(new IResource[] {myProject}, IResource.DEPTH_INFINITE, MONITOR);
    assertInfo("same.txt", SyncInfo.INCOMING | SyncInfo.CHANGE, "1");
  }

  @Test
  public void delayedCommitCommitsTheSessionAndKeepsLaterEdits() throws Exception {
    // The snapshot holds "changed" for changed.txt, "new" for new.txt, and null content for
    // deleted.txt.
    final RemoteRunSessionData session = session();
    // This edit comes after the snapshot. The commit must send the snapshot bytes and leave this
    // text on disk.
    Files.writeString(file("changed.txt"), "later");
    final List<IResource> heard = new ArrayList<IResource>();
    subscriber.addListener(deltas -> {
      for (final ISubscriberChangeEvent delta : deltas) {
        heard.add(delta.getResource());
      }
    });
    subscriber.doDelayedCommit(session, MONITOR);
    // Three events arrive, one for each of the session's three paths.
    assertEquals(3, heard.size());
    assertEquals("later", Files.readString(file("changed.txt")));
    // Reassigning myWc makes file() read a fresh checkout at HEAD, so the following asserts check
    // what the repository now holds.
    myWc = checkout();
    assertEquals("changed", Files.readString(file("changed.txt")));
    assertEquals("new", Files.readString(file("new.txt")));
    assertFalse(Files.exists(file("deleted.txt")));
  }

  @Test
  public void delayedCommitRefusesEmptyAndOutdatedSessions() throws Exception {
    final ValidationException empty = assertThrows(ValidationException.class,
        () -> subscriber.doDelayedCommit(new RemoteRunSessionData(List.of(), "c"), MONITOR));
    // For an empty session the message sits on the top-level status, not on a child.
    assertEquals(Messages.getString("SVNSubscriber.empty.paths.error.message"), empty.getStatus().getMessage());
    final RemoteRunSessionData session = session();
    // After this commit elsewhere and the update, myWc is at revision 2, while the session
    // recorded revision 1 for each path.
    commitElsewhere("same.txt");
    SVN.getUpdateClient().doUpdate(myWc, SVNRevision.HEAD, SVNDepth.INFINITY, false, false);
    final ValidationException outdated = assertThrows(ValidationException.class,
        () -> subscriber.doDelayedCommit(session, MONITOR));
    // The arguments are the path, then the working copy revision 2, then the session revision 1.
    // changed.txt is reported first because it is first in session order.
    assertEquals(MessageFormat.format(Messages.getString("SVNSubscriber.validation.error.version.mismatch.message"),
        "changed.txt", "2", "1"), outdated.getStatus().getChildren()[0].getMessage());
    // The latest revision is still 2, which shows the rejected session committed nothing.
    assertEquals(2, SVNRepositoryFactory.create(myUrl).getLatestRevision());
    // This makes revision 3 without updating myWc. A new session records revision 2, which matches
    // the working copy and passes validation, but the SVN commit itself is out of date and fails.
    commitElsewhere("changed.txt");
    assertThrows(TeamException.class, () -> subscriber.doDelayedCommit(session(), MONITOR));
  }

  @Test
  public void revertIsUnsupported() {
    // The call throws even for an empty list.
    assertThrows(TeamException.class, () -> subscriber.revert(List.of(), MONITOR));
  }

  private SVNSyncInfo assertInfo(final String name, final int kind, final String revision) throws Exception {
    final SVNSyncInfo info = (SVNSyncInfo) subscriber.getSyncInfo(myProject.getFile(name));
    // Kinds are compared as text so a failure shows readable names such as "Outgoing change".
    assertEquals(SyncInfo.kindToString(kind), SyncInfo.kindToString(info.getKind()));
    assertEquals(revision, info.getRevision());
    return info;
  }

  private RemoteRunSessionData session() throws Exception {
    final List<SVNSyncInfo> changes = new ArrayList<SVNSyncInfo>();
    // Only the three edited files go in; same.txt has no change to commit.
    for (final String name : new String[] {"changed.txt", "new.txt", "deleted.txt"}) {
      changes.add((SVNSyncInfo) subscriber.getSyncInfo(myProject.getFile(name)));
    }
    return new RemoteRunSessionData(changes, "remote run");
  }

  /**
   * Commits through a separate fresh checkout, so myWc is untouched. Each call adds exactly one
   * revision, with the file's content set to "elsewhere".
   */
  private void commitElsewhere(final String name) throws Exception {
    final File other = checkout();
    Files.writeString(new File(other, name).toPath(), "elsewhere");
    SVN.getCommitClient().doCommit(new File[] {other}, false, "elsewhere", null, null, false, false, SVNDepth.INFINITY);
  }

  private File checkout() throws Exception {
    final File wc = TMP.newFolder();
    SVN.getUpdateClient().doCheckout(myUrl, wc, SVNRevision.HEAD, SVNRevision.HEAD, SVNDepth.INFINITY, false);
    return wc;
  }

  private Path file(final String name) {
    // This resolves against the current myWc, which the delayed-commit test points at a new
    // checkout.
    return new File(myWc, name).toPath();
  }
}
