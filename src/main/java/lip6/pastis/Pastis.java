/*
 * Declares the file system operations, each reaching inodes through Handle values and directory
 * entries through Name values, and failing with PastisException. getRootHandle gives the starting
 * handle, from which lookup walks names to further handles; mknod, mkdir and symlink answer the
 * handle of the entry they make. Operations that check access take the caller's Authinfo, while
 * read, write, fsync and close take only the handle.
 */
package lip6.pastis;

import java.nio.ByteBuffer;

import lip6.pastis.result.Entry;
import lip6.pastis.result.GetattrRes;
import lip6.pastis.result.LookupRes;
import lip6.pastis.result.PastisException;
import lip6.pastis.sec.Authinfo;

/** The file system core, as the FUSE interface calls it. */
public interface Pastis {

	void initialize() throws PastisException;

	Stats getStats();

	Handle getRootHandle();

	LookupRes lookup(Handle dhandle, Name name, Authinfo ainfo) throws PastisException;

	GetattrRes getattr(Handle fhandle, Authinfo ainfo) throws PastisException;

	void setattr(Handle fhandle, SetAttributes sattr, Authinfo ainfo) throws PastisException;

	long open(Handle fhandle, int access, Authinfo ainfo) throws PastisException;

	long read(Handle fhandle, ByteBuffer result, long offset) throws PastisException;

	long write(Handle fhandle, ByteBuffer data, long offset) throws PastisException;

	void fsync(Handle fhandle) throws PastisException;

	void close(Handle fhandle) throws PastisException;

	Entry[] readdir(Handle fhandle, Authinfo ainfo) throws PastisException;

	Path readlink(Handle fhandle, Authinfo ainfo) throws PastisException;

	Handle mknod(Handle dhandle, Name name, CreateFlags cflags, SetAttributes attrs, Authinfo ainfo) throws PastisException;

	Handle mkdir(Handle dhandle, Name name, SetAttributes attrs, Authinfo ainfo) throws PastisException;

	Handle symlink(Handle dhandle, Name name, Path path, SetAttributes attrs, Authinfo ainfo) throws PastisException;

	void remove(Handle fhandle, Name name, Authinfo ainfo) throws PastisException;

	void rmdir(Handle fhandle, Name name, Authinfo ainfo) throws PastisException;

	/**
	 * The entry name in directory fhandle becomes toname in directory tohandle.
	 */
	void rename(Handle fhandle, Name name, Handle tohandle, Name toname, Authinfo ainfo) throws PastisException;
}
