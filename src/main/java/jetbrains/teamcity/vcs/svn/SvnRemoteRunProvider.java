/*
 * Defines the contract of an SVN integration: a Subscriber, an optional change set manager, an
 * active flag, disposal, and an ordering id with a PositionConstraint.
 * SubversiveSvnKitRemoteRunProviderTest expects getSubscriber to throw IllegalStateException when
 * the provider is inactive, and expects dispose to make the next getSubscriber return a new
 * subscriber.
 */
package jetbrains.teamcity.vcs.svn;

import jetbrains.buildServer.util.positioning.PositionConstraint;

import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSet;
import org.eclipse.team.internal.core.subscribers.ActiveChangeSetManager;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class SvnRemoteRunProvider {

  @NotNull
  public abstract Subscriber getSubscriber();

  @Nullable
  public abstract ActiveChangeSetManager createChangeSetManager(@Nullable ActiveChangeSet defaultChangeset);

  public abstract boolean isActive();

  public abstract void dispose();

  @NotNull
  public abstract String getOrderId();

  @NotNull
  public abstract PositionConstraint getConstraint();
}
