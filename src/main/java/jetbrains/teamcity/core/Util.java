/*
 * Maps filesystem locations to workspace files, refreshing each one so the workspace sees its
 * current disk state, and builds IStatus objects tagged with this plugin's id.
 */
package jetbrains.teamcity.core;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public final class Util {

  private static final String PLUGIN_ID = "jetbrains.teamcity.core";

  private Util() {
  }

  @NotNull
  public static Version getBundleVersion(@NotNull final Bundle bundle) {
    return bundle.getVersion();
  }

  @NotNull
  public static IResource[] findResources(@NotNull final IPath[] paths,
                                          @NotNull final IProgressMonitor monitor)
      throws CoreException {
    final IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
    final IResource[] resources = new IResource[paths.length];
    for (int i = 0; i < paths.length; i++) {
      // getFileForLocation gives null for a location that lies outside every project in the
      // workspace.
      final IFile file = root.getFileForLocation(paths[i]);
      if (file == null) {
        // This stops at the first such path. Files earlier in the array have already been
        // refreshed, and the partial result array is dropped.
        throw new CoreException(createStatus(IStatus.ERROR, "Not in the workspace: " + paths[i]));
      }
      // DEPTH_ZERO refreshes only this file, which picks up edits made on disk outside Eclipse.
      file.refreshLocal(IResource.DEPTH_ZERO, monitor);
      resources[i] = file;
    }
    return resources;
  }

  @NotNull
  public static IStatus createStatus(final int severity, @NotNull final Throwable t) {
    // A throwable with no message becomes the text "null" rather than a null message. The status
    // code is always 0.
    return new Status(severity, PLUGIN_ID, 0, String.valueOf(t.getMessage()), t);
  }

  @NotNull
  public static IStatus createStatus(@NotNull final Throwable t) {
    return createStatus(IStatus.ERROR, t);
  }

  @NotNull
  public static IStatus createStatus(final int severity, @NotNull final String message) {
    return new Status(severity, PLUGIN_ID, message);
  }
}
