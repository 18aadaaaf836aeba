package lip6.pastis;

import lip6.pastis.sec.Authinfo;
import lip6.pastis.sec.PermInfo;
import lip6.util.pastry.LocalNode;

/**
 * All the attributes of an inode: the settable ones, and its type (0 file,
 * 1 directory, 2 symlink), file id, change time and number of links.
 */
@SuppressWarnings("serial")
public final class Attributes extends SetAttributes {
	private int type;
	private long fileId;
	private long ctime;
	private int numLinks = 1;

	/** Attributes of a new root directory: mode 0755, owned by root, times now. */
	public Attributes() {
		this(new SetAttributes(new PermInfo(0755, new Authinfo(0, 0))));
	}

	/** Attributes of a new entry: the given ones, its times now. */
	public Attributes(SetAttributes attributes) {
		super(attributes.getPermInfo());
		setAttributes(attributes);
		long now = LocalNode.currentTimeMillis();
		setAtime(now);
		setMtime(now);
		ctime = now;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public long getCtime() {
		return ctime;
	}

	public void setCtime(long ctime) {
		this.ctime = ctime;
	}

	public int getNumLinks() {
		return numLinks;
	}

	public void setNumLinks(int numLinks) {
		this.numLinks = numLinks;
	}
}
