/* Stand-in for IntelliJ's Logger: prints debug messages to the error stream when its category is on. */
package com.intellij.openapi.diagnostic;

import org.jetbrains.annotations.NotNull;

public class Logger {

  private final String myName;
  private final boolean myDebugEnabled;

  public Logger(@NotNull final String name, final boolean debugEnabled) {
    myName = name;
    myDebugEnabled = debugEnabled;
  }

  public boolean isDebugEnabled() {
    return myDebugEnabled;
  }

  public void debug(final String message) {
    if (myDebugEnabled) {
      System.err.println("[" + myName + "] " + message);
    }
  }
}
