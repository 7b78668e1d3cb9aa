/* Stand-in for Subversive's SVN connector factory: names the connector that does the SVN work. */
package org.eclipse.team.svn.core.extension.factory;

public interface ISVNConnectorFactory {

  ISVNConnectorFactory EMPTY = () -> "org.eclipse.team.svn.connector.empty";

  String getId();
}
