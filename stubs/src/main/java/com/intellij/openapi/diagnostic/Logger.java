/* Stand-in for IntelliJ's Logger: prints debug messages to the error stream when enabled. */
package com.intellij.openapi.diagnostic;

public record Logger(String name, boolean isDebugEnabled) {

  public void debug(final String message) {
    if (isDebugEnabled) {
      System.err.println("[" + name + "] " + message);
    }
  }
}
