/*
 * Declares no members; ITCCommitter.prepare takes it as its context argument.
 */
package jetbrains.teamcity.core.remote;

public interface ITCRemoterunContext {
}
