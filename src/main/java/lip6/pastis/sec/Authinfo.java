package lip6.pastis.sec;

import java.io.Serializable;

/** The user an operation is made for: Unix user and group ids. */
@SuppressWarnings("serial")
public final class Authinfo implements Serializable {
	private final int uid;
	private final int gid;

	public Authinfo(int uid, int gid) {
		this.uid = uid;
		this.gid = gid;
	}

	public int getUid() {
		return uid;
	}

	public int getGid() {
		return gid;
	}
}
