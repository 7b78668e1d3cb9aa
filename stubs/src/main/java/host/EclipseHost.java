/* Stand-in for the Eclipse IDE: starts the real Eclipse bundles in Equinox through Atomos. */
package host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.*;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

public final class EclipseHost {

  private EclipseHost() {
  }

  public static void start(@NotNull final File workspace) throws BundleException, IOException {
    final Map<String, String> config = new HashMap<String, String>();
    config.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
    config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("osgi").toString());
    Atomos.newAtomos().newFramework(config).start();
  }

  @NotNull
  public static IProject importProject(@NotNull final File folder) throws CoreException {
    final IWorkspace workspace = ResourcesPlugin.getWorkspace();
    final IProjectDescription description = workspace.newProjectDescription(folder.getName());
    description.setLocation(Path.fromOSString(folder.getAbsolutePath()));
    final IProject project = workspace.getRoot().getProject(folder.getName());
    project.create(description, null);
    project.open(null);
    return project;
  }
}
