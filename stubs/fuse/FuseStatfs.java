/* Stand-in for FUSE-J's fuse.FuseStatfs: what statfs answers. */
package fuse;

public class FuseStatfs {
  public int blockSize;
  public int blocks;
  public int blocksFree;
  public int files;
  public int filesFree;
  public int namelen;
}
