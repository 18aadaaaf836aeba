package lip6.pastis.sec;

import java.io.Serializable;

/** Unix permissions of an entry: mode bits, owner and group. */
@SuppressWarnings("serial")
public final class PermInfo implements Serializable {
	private int mode;
	private Authinfo owner;

	public PermInfo(int mode, Authinfo owner) {
		this.mode = mode;
		this.owner = owner;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setAuthinfo(Authinfo owner) {
		this.owner = owner;
	}

	public int getUid() {
		return owner.getUid();
	}

	public int getGid() {
		return owner.getGid();
	}

	public boolean isReadable(Authinfo user) {
		return allows(user, 4);
	}

	public boolean isWritable(Authinfo user) {
		return allows(user, 2);
	}

	/** Checks a permission bit (4 read, 2 write) of the owner, group or other class. */
	private boolean allows(Authinfo user, int bit) {
		int shift = user.getUid() == getUid() ? 6 : user.getGid() == getGid() ? 3 : 0;
		return (mode >> shift & bit) != 0;
	}
}
