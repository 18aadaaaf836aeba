package lip6.pastis.result;

import lip6.pastis.Attributes;

/** The directory's attributes after the change. */
public final class RenameRes {
	private final Attributes dirAttr;

	public RenameRes(Attributes dirAttr) {
		this.dirAttr = dirAttr;
	}
}
