/* Stand-in for FUSE-J's fuse.FuseStat: what getattr answers. */
package fuse;

public class FuseStat {
  public int mode;
  public int uid;
  public int gid;
  public int nlink;
  public long size;
  public int atime;
  public int mtime;
  public int ctime;
  public int blocks;
}
