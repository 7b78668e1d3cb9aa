/*
 * Caches the result of create on the first get, under the instance lock; reset forces a fresh
 * create on the next get.
 */
package jetbrains.teamcity.core;

public abstract class Lazy<T> {

  private T myValue;

  protected abstract T create();

  public synchronized T get() {
    if (myValue == null) {
      myValue = create();
    }
    return myValue;
  }

  public synchronized void reset() {
    myValue = null;
  }
}
