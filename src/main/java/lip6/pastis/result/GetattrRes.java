package lip6.pastis.result;

import lip6.pastis.Attributes;

/** The attributes of a file or directory. */
public final class GetattrRes {
	private final Attributes attr;
	private final boolean isDirectory;

	public GetattrRes(Attributes attr, boolean isDirectory) {
		this.attr = attr;
		this.isDirectory = isDirectory;
	}

	public Attributes getAttr() {
		return attr;
	}
}
