/*
 * Writes the session's captured bytes over files under a base directory, and records each file's
 * previous bytes so an undo patcher can put them back. applyPatch saves the old content and then
 * writes or deletes each path in session order. createUndoPatcher copies whatever has been
 * recorded so far, so it only undoes patches applied before it is called. close only blocks
 * further applyPatch calls; it does not affect an undo patcher that already exists.
 */
package jetbrains.teamcity.core.remote;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import jetbrains.buildServer.vcs.patches.Patcher;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalPatcher implements Patcher {

  private final File myBase;
  private final IRemoteRunSessionData mySessionData;
  /**
   * Maps each touched file to its bytes before patching; null means the file did not exist. If
   * applyPatch runs twice, each entry is overwritten with the already-patched bytes.
   */
  private final Map<File, byte[]> myOriginals = new LinkedHashMap<File, byte[]>();
  private boolean myClosed;

  public LocalPatcher(@NotNull final File base, @NotNull final IRemoteRunSessionData sessionData) {
    myBase = base;
    mySessionData = sessionData;
  }

  @Override
  public void applyPatch() throws IOException {
    if (myClosed) {
      throw new IOException("The patcher is closed");
    }
    for (final String path : mySessionData.getPaths()) {
      // Path.resolve returns an absolute argument unchanged. The absolute paths from
      // RemoteRunSessionData therefore ignore myBase.
      final File file = myBase.toPath().resolve(path).toFile();
      // A missing file, or a directory, is recorded as null, which the undo turns into a delete.
      myOriginals.put(file, file.isFile() ? Files.readAllBytes(file.toPath()) : null);
      write(file, mySessionData.getContent(path));
    }
  }

  public void close() {
    myClosed = true;
  }

  @NotNull
  public Patcher createUndoPatcher() {
    // The copy is taken now, so applyPatch calls made after this one do not change what the undo
    // restores.
    final Map<File, byte[]> originals = new LinkedHashMap<File, byte[]>(myOriginals);
    return () -> {
      for (final Map.Entry<File, byte[]> entry : originals.entrySet()) {
        write(entry.getKey(), entry.getValue());
      }
    };
  }

  private static void write(@NotNull final File file, @Nullable final byte[] content)
      throws IOException {
    // Null content means the path was absent in the snapshot, so the file is removed; a file that
    // is already gone is not an error.
    if (content == null) {
      Files.deleteIfExists(file.toPath());
    }
    else {
      // getAbsoluteFile ensures that a bare relative name still has a parent directory to create.
      Files.createDirectories(file.getAbsoluteFile().getParentFile().toPath());
      Files.write(file.toPath(), content);
    }
  }
}
