package lip6.pastis;

import java.io.Serializable;

import lip6.pastis.sec.PermInfo;

/** The attributes a caller may set: permissions, access and modification times, size. */
@SuppressWarnings("serial")
public class SetAttributes implements Serializable {
	private PermInfo permInfo;
	private long atime;
	private long mtime;
	private long size;

	public SetAttributes(PermInfo permInfo) {
		this.permInfo = permInfo;
	}

	public PermInfo getPermInfo() {
		return permInfo;
	}

	public long getAtime() {
		return atime;
	}

	public void setAtime(long atime) {
		this.atime = atime;
	}

	public long getMtime() {
		return mtime;
	}

	public void setMtime(long mtime) {
		this.mtime = mtime;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	/** Takes the settable attributes of another. */
	public void setAttributes(SetAttributes other) {
		permInfo = other.permInfo;
		atime = other.atime;
		mtime = other.mtime;
		size = other.size;
	}
}
