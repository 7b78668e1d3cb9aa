/* Stand-in for Subversive's connector exception: an SVN operation failed. */
package org.eclipse.team.svn.core.connector;

public class SVNConnectorException extends Exception {
}
