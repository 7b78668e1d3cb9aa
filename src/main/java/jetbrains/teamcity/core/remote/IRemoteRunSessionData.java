/*
 * Describes a snapshot of files for a remote run, keyed by the path strings that getPaths returns.
 * Each path can carry a base version and captured bytes and can be mapped to a workspace resource;
 * getComment gives a text for the whole snapshot.
 */
package jetbrains.teamcity.core.remote;

import java.util.Collection;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IRemoteRunSessionData {

  @NotNull
  Collection<String> getPaths();

  @NotNull
  IPath[] toPaths();

  @Nullable
  String getVersion(@NotNull String path);

  String getComment();

  @Nullable
  IResource getResource(@NotNull String path);

  @Nullable
  byte[] getContent(@NotNull String path);
}
