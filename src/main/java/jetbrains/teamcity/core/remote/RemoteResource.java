/*
 * An immutable triple of a workspace resource with its revision and remote ID, either of which may
 * be null.
 */
package jetbrains.teamcity.core.remote;

import org.eclipse.core.resources.IResource;
import org.jetbrains.annotations.Nullable;

public record RemoteResource(IResource resource, @Nullable String revision, @Nullable String remoteID) {
}
