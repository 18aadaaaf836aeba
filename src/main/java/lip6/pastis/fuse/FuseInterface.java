/*
 * Adapts the Pastis filesystem client to the FuseJ Filesystem callbacks by turning each path-based
 * request into Pastis operations on handles. Most path operations first walk the path from the
 * cached root handle with resolvePath, doing one Pastis lookup per component. They then call
 * Pastis with the parent or child handle, passing currentUser as the credentials. open stores the
 * handle in a fixed table of 512 slots and returns the slot index as a descriptor, which read,
 * write, flush, fsync and release use in place of the path. Pastis-backed methods bind the Pastry
 * node before their work and reset it in a finally block, and each PastisException is rethrown as
 * a FuseException carrying its errno.
 */
package lip6.pastis.fuse;

import com.sun.security.auth.module.UnixSystem;

import fuse.Filesystem;
import fuse.FuseDirEnt;
import fuse.FuseException;
import fuse.FuseStat;
import fuse.FuseStatfs;
import fuse.util.Log;

import java.nio.ByteBuffer;
import java.util.HashMap;

import lip6.pastis.Attributes;
import lip6.pastis.CreateFlags;
import lip6.pastis.Handle;
import lip6.pastis.Name;
import lip6.pastis.Pastis;
import lip6.pastis.Path;
import lip6.pastis.SetAttributes;
import lip6.pastis.Stats;
import lip6.pastis.result.Entry;
import lip6.pastis.result.EntryNotFoundException;
import lip6.pastis.result.LookupRes;
import lip6.pastis.result.PastisException;
import lip6.pastis.sec.Authinfo;
import lip6.pastis.sec.PermInfo;
import lip6.util.pastry.LocalNode;

import rice.pastry.PastryNode;

/**
 * Implement the Filesystem interface using FuseJ
 */
public final class FuseInterface
    implements Filesystem
{
    /** Maximum number of open files */
    private static final int MAX_OPEN_FILES = 512;

    /** Number of milliseconds in a second */
    private static final long MILLIS_IN_SECOND = 1000L;

    /** Dynamic libraries to make file not found */
    private static final HashMap<String, String> DYNAMIC_LIBRARIES =
        new HashMap<String, String>();

    /*
     * Fill in dynamic libraries
     */
    static {
        // Only the keys matter here: getattr rejects any path whose last component equals one of
        // these names with ENOENT, and does so before any Pastis call is made.
        DYNAMIC_LIBRARIES.put("sse", "");
        DYNAMIC_LIBRARIES.put("sse2", "");
        DYNAMIC_LIBRARIES.put("tls", "");
        DYNAMIC_LIBRARIES.put("mmx", "");
        DYNAMIC_LIBRARIES.put("i686", "");
        DYNAMIC_LIBRARIES.put("libc.so.6", "");
        DYNAMIC_LIBRARIES.put("librt.so.1", "");
        DYNAMIC_LIBRARIES.put("libpthread.so.0", "");
        DYNAMIC_LIBRARIES.put("libtermcap.so.2", "");
        DYNAMIC_LIBRARIES.put("libnss_files.so.2", "");
    }

    /** The log to use */
    private static final Log log = new Log(FuseInterface.class);

    /** The Pastis client to use */
    private Pastis pastis;

    /** The root handle */
    private Handle rootHandle;

    /** The filesystem statistics */
    private FuseStatfs fuseStatfs;

    /** The current user */
    private Authinfo currentUser;

    /** The pastry node to use through pastis */
    private PastryNode localNode;

    /** Table descriptor to handle mapping for open files */
    private Handle[] openFiles;
    

    /**
     * Construct a filesystem interface object using the given pastis client
     */
    public FuseInterface(Pastis thePastis,
                         PastryNode theLocalNode)
        throws FuseException
    {
        // Checked before any field is assigned, so initialize never runs against a null client or
        // node.
        if (thePastis == null || theLocalNode == null) {
            // EINVAL
            throw new FuseException(
                "Invalid argument").initErrno(22);
        }
        pastis = thePastis;
        localNode = theLocalNode;
        // initialize runs before the OS check, so Pastis is initialized and the root handle
        // fetched even when construction then fails with EPERM; currentUser is still unset at this
        // point and initialize does not use it.
        initialize();
        String osName = System.getProperty("os.name");
        // This is a substring test on the os.name property, so a value such as "Linux" passes and
        // any name containing neither word fails with errno 1.
        if (!osName.contains("Linux") && !osName.contains("Unix")) {
            // EPERM
            throw new FuseException(
                osName + " does not support FUSE").
                initErrno(1);
        } else {
            // UnixSystem reports the uid and gid of the running JVM process; narrowed from long to
            // int, they become the credentials that the path operations pass to Pastis.
            UnixSystem unixSystem = new UnixSystem();
            currentUser = new Authinfo((int)unixSystem.getUid(),
                                       (int)unixSystem.getGid());
        }
        // Every slot starts as null, which allocateDescriptor treats as free.
        openFiles = new Handle[MAX_OPEN_FILES];
    }

    /**
     * Retrive filesystem statistics
     */
    @Override
    public FuseStatfs statfs()
        throws FuseException
    {
        // The object is built once in initialize and the same instance is returned on every call,
        // so its block and file counts reflect the moment of construction.
        return fuseStatfs;
    }

    /**
     * Initialize Pastis
     */
    private void initialize()
        throws FuseException
    {
        log.debug("");
        try {
            // The node is bound before the first Pastis call, and the finally block clears it even
            // when a null check below throws.
            setExecutionContext();
            pastis.initialize();
            Stats stats = pastis.getStats();
            // A null statistics object or a null root handle aborts construction with ENOENT, so
            // later methods can rely on rootHandle and fuseStatfs being set.
            if (stats == null) {
                // ENOENT
                throw new FuseException(
                    "No statistics").initErrno(2);
            }
            rootHandle = pastis.getRootHandle();
            if (rootHandle == null) {
                // ENOENT
                throw new FuseException(
                    "No root handle").initErrno(2);
            }
            // Copies the Pastis statistics field by field into the FUSE structure, which statfs
            // then serves without calling Pastis again.
            fuseStatfs = new FuseStatfs();
            fuseStatfs.blockSize = stats.blockSize;
            fuseStatfs.namelen = stats.nameLength;
            fuseStatfs.blocks = stats.blocksTotal;
            fuseStatfs.blocksFree = stats.blocksFree;
            fuseStatfs.files = stats.filesTotal;
            fuseStatfs.filesFree = stats.filesFree;
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Return a Stat structure filled in
     */
    @Override
    public FuseStat getattr(String path)
        throws FuseException
    {
        log.debug("path: " + path);
        // The name filter runs before the execution context is set, so a rejected name costs no
        // Pastis call.
        filterOutDynamicLibrairies(path);
        try {
            setExecutionContext();
            // Full resolution is used here; for "/" or an empty path the child attributes are the
            // root's own, copied at the end of resolvePath.
            Attributes attributes = resolvePath(path).childAttributes;
            FuseStat fuseStat = new FuseStat();
            // The returned mode combines the Pastis permission bits with the POSIX file-type bits
            // for regular files, directories and symbolic links.
            fuseStat.mode = translateFileMode(attributes);
            fuseStat.uid = attributes.getPermInfo().getUid();
            fuseStat.gid = attributes.getPermInfo().getGid();
            fuseStat.nlink = attributes.getNumLinks();
            fuseStat.size = attributes.getSize();
            // Pastis times are in milliseconds and FUSE times are in whole seconds, so the value
            // is truncated: 1500 ms becomes 1.
            fuseStat.ctime = (int)(attributes.getCtime() / MILLIS_IN_SECOND);
            fuseStat.atime = (int)(attributes.getAtime() / MILLIS_IN_SECOND);
            fuseStat.mtime = (int)(attributes.getMtime() / MILLIS_IN_SECOND);
            // This is a ceiling division: with a block size of 4096, a size of 5000 gives (5000 +
            // 4095) / 4096 = 2 blocks, and a size of 0 gives 0.
            fuseStat.blocks = (int)
                ((fuseStat.size + fuseStatfs.blockSize - 1L) /
                 fuseStatfs.blockSize);
            return fuseStat;
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Implement the utime(2) system call
     */
    @Override
    public void utime(String path, int atime, int mtime)
        throws FuseException
    {
        log.debug("path: " + path + " atime: " + atime + " mtime: " + mtime);
        try {
            setExecutionContext();
            // This is a read-modify-write: it fetches the current settable attributes, changes
            // only the two times, and writes the whole set back.
            Handle handle = resolvePath(path).childHandle;
            SetAttributes setAttributes = pastis.getattr(handle, currentUser).
                getAttr();
            // The int seconds are multiplied by a long constant, so the product is computed as a
            // long and cannot overflow: 10 s becomes 10000 ms.
            setAttributes.setAtime(atime * MILLIS_IN_SECOND);
            setAttributes.setMtime(mtime * MILLIS_IN_SECOND);
            pastis.setattr(handle, setAttributes, currentUser);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Implement the chmod(2) system call
     */
    @Override
    public void chmod(String path, int mode)
        throws FuseException
    {
        log.debug("path: " + path + " mode: " + mode);
        try {
            setExecutionContext();
            Handle handle = resolvePath(path).childHandle;
            SetAttributes setAttributes =
                pastis.getattr(handle, currentUser).getAttr();
            // Only the mode is replaced; owner, times and size are written back exactly as they
            // were fetched.
            setAttributes.getPermInfo().setMode(mode);
            pastis.setattr(handle, setAttributes, currentUser);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Implement the chown(2) system call
     */
    @Override
    public void chown(String path, int uid, int gid)
        throws FuseException
    {
        log.debug("path: " + path + " uid: " + uid + " gid: " + gid);
        try {
            setExecutionContext();
            Handle handle = resolvePath(path).childHandle;
            SetAttributes setAttributes =
                pastis.getattr(handle, currentUser).getAttr();
            // An id of -1 leaves the owner or the group as it is
            PermInfo permInfo = setAttributes.getPermInfo();
            // For example, chown(path, -1, 100) keeps the stored uid and sets the gid to 100.
            permInfo.setAuthinfo(new Authinfo(
                uid == -1 ? permInfo.getUid() : uid, gid == -1 ? permInfo.getGid() : gid));
            pastis.setattr(handle, setAttributes, currentUser);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Prepare open file for I/O by creating a file descriptor
     */
    @Override
    public long open(String path, int flags)
        throws FuseException
    {
        log.debug("path: " + path + " flags: " + flags);
        try {
            setExecutionContext();
            // The path must fully resolve, so a missing file fails in lookup before Pastis is
            // asked to open it.
            Handle handle = resolvePath(path).childHandle;
            // The descriptor is taken once Pastis has opened the file, so a failed open holds none.
            // Read, write, flush, fsync and release later use it to find the handle without
            // resolving the path again.
            pastis.open(handle, flags, currentUser);
            // The descriptor is the lowest free slot index; for example, the first file opened
            // gets 0.
            return allocateDescriptor(handle);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Read an open file
     */
    @Override
    public void read(String path, long descriptor, ByteBuffer buffer,
                     long offset)
        throws FuseException
    {
        log.debug("path: " + path + " descriptor: " + descriptor +
                  " size: " + buffer.capacity() + " offset: " + offset);
        try {
            setExecutionContext();
            // The path argument is used only for logging; the descriptor alone selects the handle,
            // and Pastis fills the buffer starting at the given offset.
            pastis.read(handleFor(descriptor), buffer, offset);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Write an open file
     */
    @Override
    public void write(String path, long descriptor, boolean isWritePage,
                      ByteBuffer buffer,
                      long offset)
        throws FuseException
    {
        log.debug("path: " + path + " descriptor: " + descriptor +
                  " isWritePage: " + isWritePage +
                  " size: " + buffer.capacity() + " offset: " + offset);
        try {
            setExecutionContext();
            // isWritePage is only logged; both kinds of write go to the same Pastis call.
            pastis.write(handleFor(descriptor), buffer, offset);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Flush an open file
     */
    @Override
    public void flush(String path, long descriptor)
        throws FuseException
    {
        log.debug("path: " + path + " descriptor: " + descriptor);
        try {
            setExecutionContext();
            // flush closes the handle in Pastis but keeps the descriptor slot, so later calls with
            // the same descriptor still find the handle; only release frees the slot.
            pastis.close(handleFor(descriptor));
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Sync an open file
     */
    @Override
    public void fsync(String path, long descriptor, boolean isDataSync)
        throws FuseException
    {
        log.debug("path: " + path + " descriptor: " + descriptor +
                  " isDataSync: " + isDataSync);
        try {
            setExecutionContext();
            // isDataSync is only logged, so data-only and full syncs go to the same Pastis call.
            pastis.fsync(handleFor(descriptor));
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Release the descriptor and close the file
     */
    @Override
    public void release(String path, long descriptor, int flags)
        throws FuseException
    {
        log.debug("path: " + path + " descriptor: " + descriptor +
                  " flags: " + flags);
        try {
            setExecutionContext();
            pastis.close(handleFor(descriptor));
            // Freeing happens after the close succeeds, and the slot becomes available to the next
            // open.
            freeDescriptor(descriptor);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Truncate a file
     */
    @Override
    public void truncate(String path, long size)
        throws FuseException
    {
        log.debug("path: " + path + " size: " + size);
        try {
            setExecutionContext();
            // Truncation is done as an attribute change: the fetched attributes are written back
            // with the new size, whether that size is smaller or larger than the current one.
            Handle handle = resolvePath(path).childHandle;
            SetAttributes setAttributes =
                pastis.getattr(handle, currentUser).getAttr();
            setAttributes.setSize(size);
            pastis.setattr(handle, setAttributes, currentUser);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * get directory entries
     */
    @Override
    public FuseDirEnt[] getdir(String path)
        throws FuseException
    {
        log.debug("path: " + path);
        try {
            setExecutionContext();
            Handle handle = resolvePath(path).childHandle;
            // readdir returns only names, so each entry needs one extra lookup to find its type; a
            // directory of n entries costs n + 1 Pastis calls after the path walk.
            Entry[] entries = pastis.readdir(handle, currentUser);
            FuseDirEnt[] fuseDirEnts = new FuseDirEnt[entries.length];
            for (int k = 0; k < entries.length; k++) {
                fuseDirEnts[k] = new FuseDirEnt();
                // The name is converted to a String for FUSE and then wrapped in a new Name for
                // the lookup in the same directory.
                fuseDirEnts[k].name = entries[k].getName().toString();
                Attributes attributes = pastis.lookup(
                    handle, new Name(fuseDirEnts[k].name), currentUser).
                    getAttr();
                fuseDirEnts[k].mode = translateFileMode(attributes);
            }
            return fuseDirEnts;
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Retrieve the destination of a symbolic link
     */
    @Override
    public String readlink(String path)
        throws FuseException
    {
        log.debug("path: " + path);
        try {
            setExecutionContext();
            Handle handle = resolvePath(path).childHandle;
            // The target is returned as the string form of the stored Path, without resolving it.
            return pastis.readlink(handle, currentUser).toString();
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Implement the mknod(2) system call
     */
    @Override
    public void mknod(String path, int mode, int rdev)
        throws FuseException
    {
        log.debug("path: " + path + " mode: " + mode + " rdev: " + rdev);
        try {
            setExecutionContext();
            // Only the parent has to exist, so the new name may be absent; if the name already
            // exists, Pastis decides the outcome.
            ResolveResult resolveResult = resolveParentPath(path);
            Handle parentHandle = resolveResult.parentHandle;
            Name childName = new Name(resolveResult.childName);
            // The create flags are fixed and do not depend on mode; rdev is only logged.
            CreateFlags createFlags = new CreateFlags(false, null);
            //@TODO Check which mode to use
            // Keep only the permission bits (0777)
            Attributes attributes = new Attributes(
                new SetAttributes(
                    new PermInfo(
                        mode & 0x1ff,
                        currentUser)));
            pastis.mknod(
                parentHandle, childName, createFlags, attributes, currentUser);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Implement the mkdir(2) system call
     */
    @Override
    public void mkdir(String path, int mode)
        throws FuseException
    {
        log.debug("path: " + path + " mode: " + mode);
        try {
            setExecutionContext();
            // As in mknod, only the parent directory is resolved, and the last component becomes
            // the new directory's name.
            ResolveResult resolveResult = resolveParentPath(path);
            Handle parentHandle = resolveResult.parentHandle;
            Name childName = new Name(resolveResult.childName);
            //@TODO Check which mode to use
            // Keep only the permission bits (0777)
            Attributes attributes = new Attributes(
                new SetAttributes(
                    new PermInfo(
                        mode & 0x1ff,
                        currentUser)));
            pastis.mkdir(parentHandle, childName, attributes, currentUser);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Make a hard link: not supported
     */
    @Override
    public void link(String entry, String link)
        throws FuseException
    {
        // Logs both paths and then fails with ENOSYS on every call; no Pastis operation is made.
        log.debug("entry: " + entry + " link: " + link);
        setExecutionContext();
        resetExecutionContext();
        // ENOSYS
        throw new FuseException("Not supported").initErrno(38);
    }

    /**
     * Make a symbolic link
     */
    @Override
    public void symlink(String target, String linkPath)
        throws FuseException
    {
        log.debug("entry: " + target + " link: " + linkPath);
        try {
            setExecutionContext();
            // Only the link's own path is resolved; the target is stored as given in a Path, so it
            // may be relative or name an entry that does not exist.
            ResolveResult resolveResult = resolveParentPath(linkPath);
            Handle parentHandle = resolveResult.parentHandle;
            Name childName = new Name(resolveResult.childName);
            Path path = new Path(target);
            //@TODO Check which mode to use
            // 0777
            Attributes attributes = new Attributes(
                new SetAttributes(
                    new PermInfo(511,
                                 currentUser)));
            pastis.symlink(parentHandle, childName, path, attributes,
                           currentUser);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Implement the unlink(2) system call
     */
    @Override
    public void unlink(String path)
        throws FuseException
    {
        log.debug("path: " + path);
        try {
            setExecutionContext();
            // Full resolution makes the call fail when the entry is missing, but only the parent
            // handle and the child name are passed to remove.
            ResolveResult resolveResult = resolvePath(path);
            Handle parentHandle = resolveResult.parentHandle;
            Name childName = new Name(resolveResult.childName);
            pastis.remove(parentHandle, childName, currentUser);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Implement the rmdir(2) system call
     */
    @Override
    public void rmdir(String path)
        throws FuseException
    {
        log.debug("path: " + path);
        try {
            setExecutionContext();
            // As in unlink, the entry must exist, and Pastis receives the parent handle and the
            // name.
            ResolveResult resolveResult = resolvePath(path);
            Handle parentHandle = resolveResult.parentHandle;
            Name childName = new Name(resolveResult.childName);
            pastis.rmdir(parentHandle, childName, currentUser);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * Implement the rename(2) system call
     */
    @Override
    public void rename(String from, String to)
        throws FuseException
    {
        log.debug("from: " + from + " to: " + to);
        try {
            setExecutionContext();
            // The source is resolved fully, so it must exist, while the destination is resolved
            // only to its parent, so its last name may be new; the source is resolved first, so a
            // missing source fails before the destination walk.
            ResolveResult resolveResult = resolvePath(from);
            ResolveResult toResolveResult = resolveParentPath(to);
            Handle parentHandle = resolveResult.parentHandle;
            Name childName = new Name(resolveResult.childName);

            Handle toParentHandle = toResolveResult.parentHandle;
            Name toChildName = new Name(toResolveResult.childName);
            pastis.rename(
                parentHandle, childName, toParentHandle, toChildName,
                currentUser);
        } catch (PastisException e) {
            throw translateException(e);
        } finally {
            resetExecutionContext();
        }
    }

    /**
     * A path resolution result
     */
    private static class ResolveResult
    {
        /** The parent handle */
        Handle parentHandle;

        /** The parent attributes */
        Attributes parentAttributes;

        /** The child name */
        String childName;

        /** The child handle */
        Handle childHandle;

        /** The child attributes */
        Attributes childAttributes;

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            // Debug form: parent handle and attributes, then child handle and attributes, then the
            // child name.
            return parentHandle + "[" + parentAttributes + "]" +
                "/" + childHandle + "[" + childAttributes + "]" +
                "-" + childName;
        }
    };
    
    /**
     * Resolve a path from the root
     */
    private ResolveResult resolvePath(String path)
        throws FuseException,
               PastisException
    {
        // On success, childHandle and childAttributes describe the last component, and
        // parentHandle is the directory that holds it.
        return resolvePath(path, true);
    }

    /**
     * Resolve a path to its parent
     */
    private ResolveResult resolveParentPath(String path)
        throws FuseException,
               PastisException
    {
        // A missing last component is accepted here; the caller relies on parentHandle and
        // childName, which names the entry to create.
        return resolvePath(path, false);
    }
    
    /**
     * Resolve a path either from the root or the parent
     * 
     */
    private ResolveResult resolvePath(String path,
                                      boolean isResolveAll)
        throws FuseException,
               PastisException
    {
        // The walk alternates between skipping slashes and reading one component, then looks that
        // component up in the current parent. For "/a/b", it looks up "a" in the root, checks that
        // it is a directory, moves down into it, and then looks up "b", giving parent "a" and
        // child "b".
        int k = 0;
        int start = 0;
        ResolveResult resolveResult = new ResolveResult();
        resolveResult.parentHandle = rootHandle;
        resolveResult.childHandle = rootHandle;
        while (k < path.length()) {
            // Consumes a run of slashes, so "//a///b" resolves the same way as "/a/b".
            while (k < path.length()) {
                start = k;
                if (path.charAt(k) != '/') {
                    break;
                }
                k++;
            }
            // Only slashes were left, meaning the path is empty, "/", or ends with a slash after a
            // directory.
            if (k >= path.length()) {
                break;
            }
            start = k;
            while (k < path.length()) {
                if (path.charAt(k) == '/') {
                    break;
                }
                k++;
            }
            // The component runs from the first non-slash character to the next slash or to the
            // end of the string.
            resolveResult.childName = path.substring(start, k);
            // A component counts as last only when no slash follows it, so in "/a/" the component
            // "a" is not last and must be a directory.
            boolean isLast = k >= path.length();
            try {
                LookupRes lookupRes = pastis.lookup(
                    resolveResult.parentHandle, new Name(
                        resolveResult.childName), currentUser);
                resolveResult.childHandle = lookupRes.getHandle();
                resolveResult.childAttributes = lookupRes.getAttr();
            } catch (EntryNotFoundException e) {
                // In parent-only mode, a missing final component is not an error: childName keeps
                // the missing name and parentHandle its directory. childHandle is not set by any
                // lookup here; it is still the root for a one-component path and null deeper down.
                if (isLast && !isResolveAll) {
                    //@TODO Check if error may be something else
                    break;
                }
                log.debug("path component not found: " +
                          resolveResult.childName);
                throw e;
            }
            // The last component is returned whatever its type; only intermediate components must
            // be directories.
            if (isLast) {
                break;
            }
            // Type 1 denotes a directory
            if (resolveResult.childAttributes.getType() != 1) {
                log.debug("path component is not a directory: " +
                          resolveResult.childName);
                // ENOTDIR
                throw new FuseException(
                    "Invalid path name").initErrno(20);
            }
            //Advance to next parent
            resolveResult.parentHandle = resolveResult.childHandle;
            // The child becomes the new parent, and the child fields are cleared before the next
            // component is read.
            resolveResult.parentAttributes = resolveResult.childAttributes;
            resolveResult.childName = null;
            resolveResult.childHandle = null;
            resolveResult.childAttributes = null;
        }
        // parentAttributes is still null only when the walk never moved below the root, so this
        // fetches the root's attributes with one getattr.
        if (resolveResult.parentAttributes == null) {
            resolveResult.parentAttributes = pastis.getattr(
                resolveResult.parentHandle,  currentUser).getAttr();
        }
        // For "/" or an empty path, the child is the root itself, so it reuses the parent
        // attributes just fetched; this also applies when a single missing component is accepted
        // in parent-only mode.
        if (resolveResult.childHandle == rootHandle) {
            //If the last component of the path is the root
            resolveResult.childAttributes = resolveResult.parentAttributes;
        }

        return resolveResult;
    }

    /**
     * Allocate a file descriptor
     */
    private long allocateDescriptor(Handle handle)
        throws FuseException
    {
        // A linear scan returns the lowest null slot; when all 512 slots are taken, it fails with
        // EMFILE.
        for (int k = 0; k < openFiles.length; k++) {
            if (openFiles[k] == null) {
                openFiles[k] = handle;
                return k;
            }
        }
        // EMFILE
        throw new FuseException(
            "Too many open files").initErrno(24);
    }

    /**
     * Find handle for the given descriptor
     */
    private Handle handleFor(long descriptor)
        throws FuseException
    {
        // A descriptor whose slot is null, for example one already released, fails with ENOENT.
        int d = (int)descriptor;
        if (openFiles[d] == null) {
            // ENOENT
            throw new FuseException(
                "Descriptor does not exist").initErrno(2);
        }
        return openFiles[d];
    }

    /**
     * Free descriptor
     */
    private void freeDescriptor(long descriptor)
        throws FuseException
    {
        // Freeing a slot that is already empty fails with ENOENT instead of passing silently.
        int d = (int)descriptor;
        if (openFiles[d] == null) {
            // ENOENT
            throw new FuseException(
                "Descriptor does not exist").initErrno(2);
        }
        openFiles[d] = null;
    }

    /**
     * Translate a Pastis file mode into a LibFuse file mode
     */
    private static int translateFileMode(PermInfo permInfo,
                                         int type)
    {
        // The POSIX type bits are ORed into the permission bits: a directory with mode 0755
        // (0x1ed) becomes 0x41ed, which is 040755. A type other than 0, 1 or 2 leaves only the
        // permission bits.
        int mode = permInfo.getMode();
        // Types 0, 1 and 2 are regular file, directory and symbolic link
        if (type == 0) {
            mode |= 0x8000;
        } else if (type == 1) {
            mode |= 0x4000;
        } else if (type == 2) {
            mode |= 0xa000;
        }
        return mode;
    }

    /**
     * Translate a Pastis Attributes into a LibFuse file mode
     */
    private static int translateFileMode(Attributes attributes)
    {
        // Convenience overload that reads both the permission info and the type from the
        // attributes.
        return translateFileMode(
            attributes.getPermInfo(), attributes.getType());
    }

    /**
     * Translate a Pastis exception into a FuseException
     */
    private static FuseException translateException(PastisException pastisException)
    {
        // The Pastis message is kept, and its errno is passed through translateErrno to the FUSE
        // layer.
        FuseException fuseException = new FuseException(
            pastisException.getMessage());
        fuseException.initErrno(translateErrno(pastisException.getErrno()));
        return fuseException;
    }

    /**
     * Translate a Pastis error number into a LibFuse error number
     */
    private static int translateErrno(int pastisErrno) 
    {
        //@TODO Translate errno
        return pastisErrno;
    }

    /**
     * Set the current Pastry node in the context of the current thread
     */
    private void setExecutionContext()
    {
        // Called at the start of each Pastis-backed operation; its pair resetExecutionContext runs
        // in the matching finally block.
        LocalNode.setPastryNode(localNode, true);
    }

    /**
     * Reset the current Pastry node in the context of the current thread
     */
    private void resetExecutionContext()
    {
        // Clears the node binding so that the thread does not keep the node after the operation
        // ends.
        LocalNode.setPastryNode(null, false);
    }

    /**
     * Filter out dynamic libraries
     */
    private void filterOutDynamicLibrairies(String path)
        throws FuseException
    {
        // With no slash lastIndexOf returns -1 and the whole string is the file name. Matching is
        // exact on the final component, so "/lib/tls" and "tls" both match.
        String fileName = path.substring(
            path.lastIndexOf('/') + 1);
        // Matching is exact on the final component, so "/usr/lib/libc.so.6" is rejected while
        // "libc.so" passes through to normal resolution.
        if (DYNAMIC_LIBRARIES.get(fileName) != null) {
            // ENOENT
            throw new FuseException("Entry not found").initErrno(
                2);
        }
    }

}
