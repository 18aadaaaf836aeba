/* Stand-in for FUSE-J's fuse.util.Log: debug messages, printed when fuse.debug is set. */
package fuse.util;

public class Log {

  private static final boolean enabled = Boolean.getBoolean("fuse.debug");

  private final String name;

  public Log(Class<?> owner) {
    name = owner.getSimpleName();
  }

  public void debug(String message) {
    if (enabled) System.err.println(name + ": " + message);
  }
}
