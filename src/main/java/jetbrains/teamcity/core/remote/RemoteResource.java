package jetbrains.teamcity.core.remote;

import org.eclipse.core.resources.IResource;
import org.jetbrains.annotations.Nullable;

public class RemoteResource {

  public final IResource resource;
  public final String revision;
  public final String remoteID;

  public RemoteResource(final IResource resource,
                        @Nullable final String revision,
                        @Nullable final String remoteID) {
    this.resource = resource;
    this.revision = revision;
    this.remoteID = remoteID;
  }
}
