/*
 * Checks that the Subversive SVNKit provider switches on and off with the Subversive core bundle
 * in a shared Eclipse host. Methods run in name order because the second test uninstalls that
 * bundle for the rest of the class, and "activeWhen…" sorts before "inactiveWhen…".
 */
package jetbrains.teamcity.vcs.svn.subversive;

import host.EclipseHost;

import org.eclipse.core.runtime.Platform;
import org.eclipse.team.core.subscribers.Subscriber;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SubversiveSvnKitRemoteRunProviderTest {

  @ClassRule
  public static final TemporaryFolder TMP = new TemporaryFolder();

  @BeforeClass
  public static void startHost() throws Exception {
    EclipseHost.start(TMP.newFolder());
  }

  @Test
  public void activeWhenSubversiveIsThere() {
    final SubversiveSvnKitRemoteRunProvider provider = new SubversiveSvnKitRemoteRunProvider();
    assertTrue(provider.isActive());
    // The constraint's toString is its description, so this joins to "svn.subversive before
    // svn.svnkit.bundled".
    assertEquals("svn.subversive before svn.svnkit.bundled", provider.getOrderId() + " " + provider.getConstraint());
    final Subscriber subscriber = provider.getSubscriber();
    assertTrue(subscriber instanceof ProxySubscriber);
    provider.dispose();
    // After dispose, the next getSubscriber must build a new subscriber instead of returning the
    // old one.
    assertNotSame(subscriber, provider.getSubscriber());
  }

  @Test
  public void inactiveWhenSubversiveIsMissing() throws Exception {
    // The uninstall lasts for the rest of the class's host, which is why this test must run last.
    Platform.getBundle("org.eclipse.team.svn.core").uninstall();
    final SubversiveSvnKitRemoteRunProvider provider = new SubversiveSvnKitRemoteRunProvider();
    assertFalse(provider.isActive());
    // An inactive provider refuses to hand out a subscriber.
    final IllegalStateException e = assertThrows(IllegalStateException.class, provider::getSubscriber);
    assertEquals("Not active", e.getMessage());
  }
}
