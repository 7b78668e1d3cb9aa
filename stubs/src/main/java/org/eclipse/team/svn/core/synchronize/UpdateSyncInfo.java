/* Stand-in for Subversive's UpdateSyncInfo: an item's sync state. */
package org.eclipse.team.svn.core.synchronize;

import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariantComparator;
import org.eclipse.team.svn.core.resource.ILocalResource;

/**
 * calculateKind returns the kind given to the constructor; base and remote variants are always
 * null.
 */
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

  public record RemoteChange(long getLastCommitDate) {
  }
}
