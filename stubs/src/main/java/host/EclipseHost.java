/* Stand-in for the Eclipse IDE that loads the plug-in: starts the real Eclipse bundles of the class path in Equinox through Atomos. */
package host;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.jetbrains.annotations.NotNull;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;

public final class EclipseHost {

  private EclipseHost() {
  }

  public static void start(@NotNull final File workspace) throws BundleException {
    final Map<String, String> config = new HashMap<String, String>();
    config.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
    config.put(Constants.FRAMEWORK_STORAGE, new File(workspace, ".metadata/osgi").getAbsolutePath());
    config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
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
