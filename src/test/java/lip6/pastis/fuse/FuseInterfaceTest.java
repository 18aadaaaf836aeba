/*
 * Drives FuseInterface the way the FUSE kernel calls it, against node 0 of a PastryRing stored
 * under target/fuse-test. Helpers fold a file's open, write or read, and release into one step,
 * and errno turns a thrown FuseException into the code the kernel would get. All tests share one
 * ring and one file system, so each works under its own paths. The restart test replaces both ring
 * and fs with fresh ones on the same storage.
 */
package lip6.pastis.fuse;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import fuse.FuseDirEnt;
import fuse.FuseException;
import fuse.FuseStat;

import lip6.pastis.Pastis;
import lip6.pastis.PastisImpl;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.result.PastisException;
import lip6.pastis.sec.SecurityController;
import lip6.util.past.Lip6PastImpl;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.function.Executable;

import rice.pastry.PastryRing;

/** The FUSE calls as the kernel makes them, through FuseInterface built as the start builds it. */
@Timeout(60)
class FuseInterfaceTest {

  /**
   * The root handle file in the home directory; the tests expect it to exist once started and to
   * stay byte for byte the same across a restart.
   */
  static final File dir = new File("target/fuse-test"), rootHandle =
      new File(System.getProperty("user.home"), ".pastisRootHandle");
  static PastryRing ring;
  static FuseInterface fs;

  /**
   * Each call builds an independent client on the given ring node: node 0 is the main one, node 2
   * plays another client and node 1 backs the refusing proxy.
   */
  static FuseInterface start(int node) throws Exception {
    return new FuseInterface(new PastisImpl(new Lip6PastImpl(ring.getNode(node))), ring.getNode(node));
  }

  @BeforeAll
  static void setUp() throws Exception {
    // Deleting the saved root handle and the old storage makes each run start from a new root.
    rootHandle.getParentFile().mkdirs();
    rootHandle.delete();
    if (dir.exists()) for (File f : Files.walk(dir.toPath()).map(p -> p.toFile()).toArray(File[]::new)) f.delete();
    SecurityController.setSignatureSpecification(PastisConfiguration.getInstance().signatureSpecification);
    ring = new PastryRing(dir, 3, 3);
    fs = start(0);
  }

  @AfterAll
  static void tearDown() {
    ring.shutdown();
  }

  /**
   * Fails the test unless call throws FuseException, and returns that exception's errno.
   */
  static int errno(Executable call) {
    return assertThrows(FuseException.class, call).getErrno();
  }

  static void create(String path, byte[] data) throws Exception {
    fs.mknod(path, 0100644, 0);
    write(path, 0, data);
  }

  /**
   * Opens with flag 1 for writing, then flushes and releases, so no descriptor stays open after
   * the helper returns.
   */
  static void write(String path, long offset, byte[] data) throws Exception {
    long fh = fs.open(path, 1);
    fs.write(path, fh, false, ByteBuffer.wrap(data), offset);
    fs.flush(path, fh);
    fs.release(path, fh, 1);
  }

  /**
   * The buffer's position after read is the number of bytes read, so the copy is trimmed to it and
   * reading at the end of file gives an empty array.
   */
  static byte[] read(String path, long offset, int size) throws Exception {
    long fh = fs.open(path, 0);
    ByteBuffer buffer = ByteBuffer.allocate(size);
    fs.read(path, fh, buffer, offset);
    fs.release(path, fh, 0);
    return Arrays.copyOf(buffer.array(), buffer.position());
  }

  static Set<String> names(String path) throws Exception {
    Set<String> names = new HashSet<String>();
    for (FuseDirEnt e : fs.getdir(path)) names.add(e.name);
    return names;
  }

  @Test
  void statfsAndGetattr() throws Exception {
    assertTrue(rootHandle.isFile());
    // Masking with 0170000 keeps only the file type, which for the root must be the directory type
    // 040000.
    assertEquals(040000, fs.getattr("/").mode & 0170000);
    create("/st", new byte[10000]);
    FuseStat st = fs.getattr("/st");
    assertEquals(0100644, st.mode);
    assertEquals(10000, st.size);
    // 10000 bytes are reported as 2 blocks.
    assertEquals(2, st.blocks);
    assertEquals(1, st.nlink);
    assertEquals(new com.sun.security.auth.module.UnixSystem().getUid(), st.uid);
    assertTrue(Math.abs(System.currentTimeMillis() / 1000 - st.mtime) < 60);
    fs.mkdir("/sd", 0750);
    assertEquals(040750, fs.getattr("/sd").mode);
    fs.symlink("st", "/sl");
    assertEquals(0120777, fs.getattr("/sl").mode);
    // A missing name gives errno 2 (ENOENT) even below a missing directory, while walking through
    // a regular file gives 20 (ENOTDIR).
    assertEquals(2, errno(() -> fs.getattr("/missing")));
    assertEquals(2, errno(() -> fs.getattr("/sd/missing/x")));
    assertEquals(20, errno(() -> fs.getattr("/st/x")));
    // A node created under this name still reports ENOENT.
    fs.mknod("/libc.so.6", 0100644, 0);
    assertEquals(2, errno(() -> fs.getattr("/libc.so.6")));
  }

  @Test
  void createWriteAndRead() throws Exception {
    create("/f", "hello".getBytes());
    assertEquals("hello", new String(read("/f", 0, 4096)));
    assertEquals("llo", new String(read("/f", 2, 100)));
    assertEquals(0, read("/f", 5, 100).length);
  }

  @Test
  void directoriesAndSymlinks() throws Exception {
    fs.mkdir("/a", 0755);
    fs.mkdir("/a/b", 0755);
    fs.mkdir("/a/b/c", 0700);
    create("/a/b/f", "x".getBytes());
    assertEquals(Set.of("c", "f"), names("/a/b"));
    // getdir entries carry full modes: the directory c gives 040700 and the file f gives 0100644.
    for (FuseDirEnt e : fs.getdir("/a/b")) assertEquals(e.name.equals("c") ? 040700 : 0100644, e.mode);
    assertTrue(names("/").contains("a"));
    assertEquals(0, fs.getdir("/a/b/c").length);
    fs.symlink("../b/f", "/a/l");
    assertEquals("../b/f", fs.readlink("/a/l"));
  }

  @Test
  void removeAndRename() throws Exception {
    fs.mkdir("/r", 0755);
    fs.mkdir("/r/d", 0755);
    create("/r/x", "one".getBytes());
    create("/r/y", "two".getBytes());
    // Renaming onto an existing name replaces it: y now holds x's content and x is gone.
    fs.rename("/r/x", "/r/y");
    assertEquals(Set.of("d", "y"), names("/r"));
    assertEquals("one", new String(read("/r/y", 0, 10)));
    fs.rename("/r/y", "/r/z");
    // Moving into another directory is refused with 38 (ENOSYS), as is link below.
    assertEquals(38, errno(() -> fs.rename("/r/z", "/r/d/z")));
    fs.unlink("/r/z");
    fs.rmdir("/r/d");
    assertEquals(Set.of(), names("/r"));
    assertEquals(2, errno(() -> fs.unlink("/r/z")));
    assertEquals(2, errno(() -> fs.rmdir("/r/d")));
    assertEquals(2, errno(() -> fs.rename("/r/z", "/r/w")));
    assertEquals(38, errno(() -> fs.link("/r", "/h")));
  }

  @Test
  void attributes() throws Exception {
    create("/t", "truncated".getBytes());
    fs.chmod("/t", 0600);
    fs.chown("/t", 1234, 5678);
    fs.chown("/t", -1, -1); // keeps both
    fs.utime("/t", 1000, 2000);
    // Truncating to 5 keeps the first five bytes, "trunc".
    fs.truncate("/t", 5);
    FuseStat st = fs.getattr("/t");
    assertEquals(0100600, st.mode);
    assertEquals(1234, st.uid);
    assertEquals(5678, st.gid);
    assertEquals(1000, st.atime);
    assertEquals(2000, st.mtime);
    assertEquals("trunc", new String(read("/t", 0, 100)));
  }

  @Test
  void fsyncCommitsForOtherClients() throws Exception {
    fs.mknod("/sync", 0100644, 0);
    long fh = fs.open("/sync", 1);
    fs.write("/sync", fh, false, ByteBuffer.wrap("synced".getBytes()), 0);
    // fsync alone makes the data visible to the client on node 2, before the descriptor is
    // released.
    fs.fsync("/sync", fh, false);
    assertEquals(6, start(2).getattr("/sync").size);
    fs.release("/sync", fh, 1);
  }

  @Test
  void descriptors() throws Exception {
    fs.mknod("/fd", 0100644, 0);
    long a = fs.open("/fd", 0), b = fs.open("/fd", 0);
    // Descriptors are numbered consecutively, and a released number is handed out again by the
    // next open.
    assertEquals(a + 1, b);
    fs.release("/fd", a, 0);
    assertEquals(a, fs.open("/fd", 0));
    // a and b count as two open; the loop brings the total to 512, so the 513th open fails with 24
    // (EMFILE) until b is released.
    int opened = 2;
    while (opened < 512) {
      fs.open("/fd", 0);
      opened++;
    }
    assertEquals(24, errno(() -> fs.open("/fd", 0)));
    fs.release("/fd", b, 0);
    assertEquals(b, fs.open("/fd", 0));
    // Releases every number from 0 to 511, so the descriptors of the shared file system are free
    // for later tests.
    for (int k = 0; k < 512; k++) fs.release("/fd", k, 0);

    Pastis real = new PastisImpl(new Lip6PastImpl(ring.getNode(1)));
    // A proxy forwards every Pastis call to a real PastisImpl on node 1 except open, which fails
    // with code 13; unwrapping InvocationTargetException lets forwarded failures keep their own
    // type.
    FuseInterface refused = new FuseInterface((Pastis) Proxy.newProxyInstance(Pastis.class.getClassLoader(),
        new Class<?>[] { Pastis.class }, (proxy, method, args) -> {
          if (method.getName().equals("open")) throw new PastisException("denied", 13);
          try {
            return method.invoke(real, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          }
        }), ring.getNode(1));
    // All 513 refused opens give 13 and never 24, so a failed open takes no descriptor.
    for (int k = 0; k <= 512; k++) assertEquals(13, errno(() -> refused.open("/fd", 0)));
  }

  @Test
  void restartOnTheSameStorage() throws Exception {
    fs.mkdir("/keep", 0755);
    create("/keep/f", "kept".getBytes());
    // The restart below reuses the same storage, so the root handle file must come back unchanged
    // and the old files stay readable and writable.
    byte[] handle = Files.readAllBytes(rootHandle.toPath());
    ring.shutdown();
    ring = new PastryRing(dir, 3, 3);
    fs = start(0);
    assertArrayEquals(handle, Files.readAllBytes(rootHandle.toPath()));
    assertEquals("kept", new String(read("/keep/f", 0, 100)));
    create("/keep/g", "new".getBytes());
    fs.unlink("/keep/f");
    assertEquals(Set.of("g"), names("/keep"));
  }
}
