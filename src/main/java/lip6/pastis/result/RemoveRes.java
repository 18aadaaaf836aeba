package lip6.pastis.result;

import lip6.pastis.Attributes;

/** The directory's attributes after the change. */
public final class RemoveRes {
	private final Attributes dirAttr;

	public RemoveRes(Attributes dirAttr) {
		this.dirAttr = dirAttr;
	}
}
