/* Stand-in for FUSE-J's mount entry point: mounts a fuse.Filesystem for real through jnr-fuse (libfuse2). */
package fuse;

import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.Arrays;

import jnr.ffi.Pointer;
import ru.serce.jnrfuse.FuseFillDir;
import ru.serce.jnrfuse.FuseStubFS;
import ru.serce.jnrfuse.struct.FileStat;
import ru.serce.jnrfuse.struct.FuseFileInfo;
import ru.serce.jnrfuse.struct.Statvfs;
import ru.serce.jnrfuse.struct.Timespec;

/**
 * Mounts a Filesystem through jnr-fuse: mount passes the options after the mountpoint plus a
 * trailing "-s" and blocks, and Bridge turns each FUSE callback into the matching Filesystem call,
 * copying between jnr structs or native buffers and FuseStat, FuseStatfs or a ByteBuffer. Every
 * callback goes through call, which answers 0 or a byte count, -errno for a FuseException, and -5
 * after printing the stack trace for any other exception. readdir adds "." and ".." itself and
 * drops each entry's mode, and readlink cuts the target to size-1 bytes and ends it with a zero
 * byte.
 */
public class FuseMount {

  private interface Call {
    int run() throws Exception;
  }

  /** Mounts fs on args[0] (further args: FUSE options), single-threaded, and blocks until unmounted. */
  public static void mount(String[] args, Filesystem fs) {
    String[] options = Arrays.copyOfRange(args, 1, args.length + 1);
    options[args.length - 1] = "-s";
    new Bridge(fs).mount(Paths.get(args[0]), true, false, options);
  }

  /** A FuseException answers -errno, any other exception -EIO. */
  private static int call(Call c) {
    try {
      return c.run();
    } catch (FuseException e) {
      return -e.getErrno();
    } catch (Exception e) {
      e.printStackTrace();
      return -5;
    }
  }

  private static class Bridge extends FuseStubFS {
    private final Filesystem fs;

    Bridge(Filesystem fs) {
      this.fs = fs;
    }

    @Override
    public int getattr(String path, FileStat st) {
      return call(() -> {
        FuseStat s = fs.getattr(path);
        st.st_mode.set(s.mode);
        st.st_uid.set(s.uid);
        st.st_gid.set(s.gid);
        st.st_nlink.set(s.nlink);
        st.st_size.set(s.size);
        st.st_atim.tv_sec.set(s.atime);
        st.st_mtim.tv_sec.set(s.mtime);
        st.st_ctim.tv_sec.set(s.ctime);
        st.st_blocks.set(s.blocks);
        return 0;
      });
    }

    @Override
    public int statfs(String path, Statvfs st) {
      return call(() -> {
        FuseStatfs s = fs.statfs();
        st.f_bsize.set(s.blockSize);
        st.f_frsize.set(s.blockSize);
        st.f_blocks.set(s.blocks);
        st.f_bfree.set(s.blocksFree);
        st.f_bavail.set(s.blocksFree);
        st.f_files.set(s.files);
        st.f_ffree.set(s.filesFree);
        st.f_favail.set(s.filesFree);
        st.f_namemax.set(s.namelen);
        return 0;
      });
    }

    @Override
    public int utimens(String path, Timespec[] t) {
      return call(() -> {
        fs.utime(path, (int) t[0].tv_sec.get(), (int) t[1].tv_sec.get());
        return 0;
      });
    }

    @Override
    public int chmod(String path, long mode) {
      return call(() -> { fs.chmod(path, (int) mode); return 0; });
    }

    @Override
    public int chown(String path, long uid, long gid) {
      return call(() -> { fs.chown(path, (int) uid, (int) gid); return 0; });
    }

    @Override
    public int truncate(String path, long size) {
      return call(() -> { fs.truncate(path, size); return 0; });
    }

    @Override
    public int open(String path, FuseFileInfo fi) {
      return call(() -> { fi.fh.set(fs.open(path, fi.flags.get())); return 0; });
    }

    @Override
    public int read(String path, Pointer buf, long size, long offset, FuseFileInfo fi) {
      return call(() -> {
        ByteBuffer b = ByteBuffer.allocate((int) size);
        fs.read(path, fi.fh.get(), b, offset);
        buf.put(0, b.array(), 0, b.position());
        return b.position();
      });
    }

    @Override
    public int write(String path, Pointer buf, long size, long offset, FuseFileInfo fi) {
      return call(() -> {
        byte[] data = new byte[(int) size];
        buf.get(0, data, 0, data.length);
        fs.write(path, fi.fh.get(), false, ByteBuffer.wrap(data), offset);
        return data.length;
      });
    }

    @Override
    public int flush(String path, FuseFileInfo fi) {
      return call(() -> { fs.flush(path, fi.fh.get()); return 0; });
    }

    @Override
    public int fsync(String path, int isdatasync, FuseFileInfo fi) {
      return call(() -> { fs.fsync(path, fi.fh.get(), isdatasync != 0); return 0; });
    }

    @Override
    public int release(String path, FuseFileInfo fi) {
      return call(() -> { fs.release(path, fi.fh.get(), fi.flags.get()); return 0; });
    }

    @Override
    public int readdir(String path, Pointer buf, FuseFillDir filler, long offset, FuseFileInfo fi) {
      return call(() -> {
        FuseDirEnt[] entries = fs.getdir(path);
        filler.apply(buf, ".", null, 0);
        filler.apply(buf, "..", null, 0);
        for (FuseDirEnt e : entries) filler.apply(buf, e.name, null, 0);
        return 0;
      });
    }

    @Override
    public int readlink(String path, Pointer buf, long size) {
      return call(() -> {
        byte[] target = fs.readlink(path).getBytes();
        int n = (int) Math.min(target.length, size - 1);
        buf.put(0, target, 0, n);
        buf.putByte(n, (byte) 0);
        return 0;
      });
    }

    @Override
    public int mknod(String path, long mode, long rdev) {
      return call(() -> { fs.mknod(path, (int) mode, (int) rdev); return 0; });
    }

    @Override
    public int mkdir(String path, long mode) {
      return call(() -> { fs.mkdir(path, (int) mode); return 0; });
    }

    @Override
    public int link(String from, String to) {
      return call(() -> { fs.link(from, to); return 0; });
    }

    @Override
    public int symlink(String from, String to) {
      return call(() -> { fs.symlink(from, to); return 0; });
    }

    @Override
    public int unlink(String path) {
      return call(() -> { fs.unlink(path); return 0; });
    }

    @Override
    public int rmdir(String path) {
      return call(() -> { fs.rmdir(path); return 0; });
    }

    @Override
    public int rename(String from, String to) {
      return call(() -> { fs.rename(from, to); return 0; });
    }
  }
}
