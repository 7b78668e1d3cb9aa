/*
 * Decides once, at construction, whether Subversive integration is usable: the Subversive core
 * bundle must be present at version 1.1.0 or later, and its SVN connector factory must not be the
 * empty one. When active, it hands out one lazily built ProxySubscriber and no change set manager.
 * When inactive, getSubscriber and createChangeSetManager throw IllegalStateException. The order
 * id and constraint place this provider before the one with id "svn.svnkit.bundled".
 */
package jetbrains.teamcity.vcs.svn.subversive;

import com.intellij.openapi.diagnostic.Logger;

import jetbrains.buildServer.util.positioning.PositionConstraint;
import jetbrains.teamcity.core.Debug;
import jetbrains.teamcity.core.Lazy;
import jetbrains.teamcity.core.Util;
import jetbrains.teamcity.vcs.svn.SvnRemoteRunProvider;

import org.eclipse.core.runtime.Platform;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.eclipse.team.svn.core.extension.CoreExtensionsManager;
import org.eclipse.team.svn.core.extension.factory.ISVNConnectorFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class SubversiveSvnKitRemoteRunProvider extends SvnRemoteRunProvider {

    private static final String SUBVERSIVE_CORE_BUNDLE_NAME = "org.eclipse.team.svn.core"; //NON-NLS

    private static final Logger LOG = Debug.Category.DEBUG_VCS_DETAIL.getLogger(SubversiveSvnKitRemoteRunProvider.class);
    /**
     * Fixed in the constructor, and myLazyProxySubscriber is null exactly when this is false.
     */
    private final boolean myActive;
    private final Lazy<ProxySubscriber> myLazyProxySubscriber;

    public SubversiveSvnKitRemoteRunProvider() {
        boolean isSubversiveSvnKit;
        try {
            final Bundle bundle = Platform.getBundle(SUBVERSIVE_CORE_BUNDLE_NAME);
            if (bundle == null) {
                LOG.debug(String.format("Required bundle not found: %s", SUBVERSIVE_CORE_BUNDLE_NAME));
                isSubversiveSvnKit = false;
            } else {
                LOG.debug(String.format("Required bundle found: %s", bundle));
                final Version version = Util.getBundleVersion(bundle);
                final Version lowest = new Version(1, 1, 0);
                // Example: a bundle at 1.0.9 compares below 1.1.0 and gives false, while 1.1.0
                // itself passes.
                isSubversiveSvnKit = version.compareTo(lowest) >= 0;
                LOG.debug(String.format("Required bundle version matches: %b", isSubversiveSvnKit));
                if (isSubversiveSvnKit) {
                    final Class<CoreExtensionsManager> requiredClass = CoreExtensionsManager.class;
                    LOG.debug(String.format("Required class found: %s", requiredClass.getName()));
                    // The static instance() is called reflectively, so any failure here is caught
                    // below and disables the provider.
                    final CoreExtensionsManager manager = (CoreExtensionsManager) requiredClass.getMethod("instance").invoke(null);
                    final ISVNConnectorFactory factory = manager.getSVNConnectorFactory();
                    LOG.debug(String.format("Subversive factory is: %s", factory.getId()));
                    // Stays active only when the configured factory's id differs from the id of
                    // ISVNConnectorFactory.EMPTY.
                    isSubversiveSvnKit = !ISVNConnectorFactory.EMPTY.getId().equals(factory.getId());
                }
            }
        } catch (final Throwable t) {
            // Any Throwable, including linkage errors when Subversive classes cannot load, turns
            // the integration off instead of failing construction.
            isSubversiveSvnKit = false;
            LOG.debug(t.getMessage());
        }
        LOG.debug("Subversive integration will be " + (isSubversiveSvnKit ? "enabled" : "disabled"));
        myActive = isSubversiveSvnKit;
        // The ProxySubscriber is built only on the first get() and only when active.
        myLazyProxySubscriber = myActive ? new Lazy<ProxySubscriber>() {
            @Override
            protected ProxySubscriber create() {
                return new ProxySubscriber();
            }
        } : null;
    }

    private void assertActive() {
        if (!isActive()) {
            throw new IllegalStateException("Not active");
        }
    }

    @NotNull
    @Override
    public Subscriber getSubscriber() {
        assertActive();
        // Repeated calls return the same instance until dispose() resets the holder.
        return myLazyProxySubscriber.get();
    }

    @Nullable
    @Override
    public ActiveChangeSetManager createChangeSetManager(@Nullable final ActiveChangeSet defaultChangeset) {
        assertActive();
        // Returns null even when active, and throws when inactive.
        return null;
    }

    @Override
    public boolean isActive() {
        return myActive;
    }

    @Override
    public void dispose() {
        // Needed because the holder is null when the provider is inactive.
        if (myLazyProxySubscriber != null) {
            myLazyProxySubscriber.reset();
        }
    }

    @NotNull
    @Override
    public String getOrderId() {
        return "svn.subversive";
    }

    @NotNull
    @Override
    public PositionConstraint getConstraint() {
        return PositionConstraint.before("svn.svnkit.bundled");
    }
}
