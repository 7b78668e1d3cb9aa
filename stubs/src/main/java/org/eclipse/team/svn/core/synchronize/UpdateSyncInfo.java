/* Stand-in for Subversive's UpdateSyncInfo: a workspace item's sync state, its kind worked out by UpdateSubscriber. */
package org.eclipse.team.svn.core.synchronize;

import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.eclipse.team.svn.core.resource.ILocalResource;

public class UpdateSyncInfo extends SyncInfo {

  private final ILocalResource myLocalResource;
  private final int myKind;
  private final RemoteChange myRemoteChange;

  public UpdateSyncInfo(final ILocalResource localResource, final int kind, final long lastCommitDate,
                        final IResourceVariantComparator comparator) {
    super(localResource.getResource(), null, null, comparator);
    myLocalResource = localResource;
    myKind = kind;
    myRemoteChange = new RemoteChange(lastCommitDate);
  }

  public ILocalResource getLocalResource() {
    return myLocalResource;
  }

  public RemoteChange getRemoteChangeResource() {
    return myRemoteChange;
  }

  @Override
  protected int calculateKind() {
    return myKind;
  }

  public static final class RemoteChange {

    private final long myLastCommitDate;

    private RemoteChange(final long lastCommitDate) {
      myLastCommitDate = lastCommitDate;
    }

    public long getLastCommitDate() {
      return myLastCommitDate;
    }
  }
}
