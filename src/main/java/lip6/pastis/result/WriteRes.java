package lip6.pastis.result;

import lip6.pastis.Attributes;

/** The file's attributes after a write. */
public final class WriteRes {
	private final Attributes attr;

	public WriteRes(Attributes attr) {
		this.attr = attr;
	}
}
