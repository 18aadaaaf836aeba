package lip6.pastis.result;

import lip6.pastis.Attributes;

/** The attributes of a file or directory. */
public final class SetattrRes {
	private final Attributes attr;
	private final boolean isDirectory;

	public SetattrRes(Attributes attr, boolean isDirectory) {
		this.attr = attr;
		this.isDirectory = isDirectory;
	}
}
