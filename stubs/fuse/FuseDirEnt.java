/* Stand-in for FUSE-J's fuse.FuseDirEnt: one entry getdir answers. */
package fuse;

public class FuseDirEnt {
  public String name;
  public int mode;
}
