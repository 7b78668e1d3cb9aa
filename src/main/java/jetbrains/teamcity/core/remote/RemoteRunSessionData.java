/*
 * Captures a remote-run snapshot from sync infos when it is built. It records each non-directory
 * file's revision and current bytes under its absolute path, so later edits on disk do not change
 * what it returns. All lookups after construction come from memory, except getResource, which asks
 * the live workspace.
 */
package jetbrains.teamcity.core.remote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.teamcity.vcs.ITCSyncInfo;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RemoteRunSessionData implements IRemoteRunSessionData {

  /**
   * This map defines the path set and its order, which is the order of the changes given.
   * myContents always has the same keys but may hold null values.
   */
  private final Map<String, String> myVersions = new LinkedHashMap<String, String>();
  private final Map<String, byte[]> myContents = new HashMap<String, byte[]>();
  private final String myComment;

  public RemoteRunSessionData(@NotNull final Collection<? extends ITCSyncInfo> changes,
                              final String comment) throws IOException {
    for (final ITCSyncInfo change : changes) {
      final File file = new File(change.getLocalURI());
      // Directories carry no content to snapshot and are left out entirely.
      if (file.isDirectory()) {
        continue;
      }
      // If two changes share an absolute path, the later one's revision and content win.
      myVersions.put(file.getAbsolutePath(), change.getRevision());
      // A file missing from disk, such as one deleted locally, gets null content, which
      // LocalPatcher turns into a delete. Because of this, getContent also returns null for a path
      // that was never recorded.
      myContents.put(file.getAbsolutePath(), file.isFile() ? Files.readAllBytes(file.toPath()) : null);
    }
    myComment = comment;
  }

  @NotNull
  @Override
  public Collection<String> getPaths() {
    // keySet is a live view of the map, not a copy.
    return myVersions.keySet();
  }

  @NotNull
  @Override
  public IPath[] toPaths() {
    // The conversion keeps insertion order, e.g. two changes yield two IPaths in the same order as
    // getPaths.
    return myVersions.keySet().stream().map(Path::fromOSString).toArray(IPath[]::new);
  }

  @Nullable
  @Override
  public String getVersion(@NotNull final String path) {
    return myVersions.get(path);
  }

  @Override
  public String getComment() {
    return myComment;
  }

  @Nullable
  @Override
  public IResource getResource(@NotNull final String path) {
    // This is resolved on each call against the current workspace, and gives null for a path
    // outside every project.
    return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(Path.fromOSString(path));
  }

  @Nullable
  @Override
  public byte[] getContent(@NotNull final String path) {
    return myContents.get(path);
  }
}
