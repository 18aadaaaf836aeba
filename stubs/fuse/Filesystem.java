/* Stand-in for FUSE-J's fuse.Filesystem (FUSE-J is not served by any registry): the calls FuseInterface implements. */
package fuse;

import java.nio.ByteBuffer;

public interface Filesystem {

  FuseStatfs statfs() throws FuseException;

  FuseStat getattr(String path) throws FuseException;

  void utime(String path, int atime, int mtime) throws FuseException;

  void chmod(String path, int mode) throws FuseException;

  void chown(String path, int uid, int gid) throws FuseException;

  void truncate(String path, long size) throws FuseException;

  /** Opens a file and returns its descriptor. */
  long open(String path, int flags) throws FuseException;

  /** Reads into the buffer (as many bytes as its capacity); its position tells how many were read. */
  void read(String path, long fh, ByteBuffer buf, long offset) throws FuseException;

  void write(String path, long fh, boolean isWritepage, ByteBuffer buf, long offset) throws FuseException;

  void flush(String path, long fh) throws FuseException;

  void fsync(String path, long fh, boolean isDatasync) throws FuseException;

  void release(String path, long fh, int flags) throws FuseException;

  FuseDirEnt[] getdir(String path) throws FuseException;

  String readlink(String path) throws FuseException;

  void mknod(String path, int mode, int rdev) throws FuseException;

  void mkdir(String path, int mode) throws FuseException;

  void link(String from, String to) throws FuseException;

  void symlink(String from, String to) throws FuseException;

  void unlink(String path) throws FuseException;

  void rmdir(String path) throws FuseException;

  void rename(String from, String to) throws FuseException;
}
