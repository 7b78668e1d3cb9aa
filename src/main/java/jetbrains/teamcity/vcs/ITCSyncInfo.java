/*
 * Describes one resource's sync state: its local URI, remote identity, revision, changelist and
 * copy flag. RemoteRunSessionData reads the local URI and the revision.
 */
package jetbrains.teamcity.vcs;

import java.net.URI;
import java.util.Date;

import jetbrains.teamcity.core.remote.RemoteResource;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ITCSyncInfo {

  RemoteResource getRemoteResource();

  boolean isCopied();

  String getChangelist();

  URI getLocalURI();

  String getRemoteID();

  String getRevision();

  Date getRevisionDate(IProgressMonitor monitor);
}
