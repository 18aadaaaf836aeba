package lip6.pastis.result;

import lip6.pastis.Attributes;
import lip6.pastis.Handle;

/** The new entry's handle and attributes, and the directory's attributes. */
public final class CreateRes {
	private final Handle handle;
	private final Attributes attr;
	private final Attributes dirAttr;

	public CreateRes(Handle handle, Attributes attr, Attributes dirAttr) {
		this.handle = handle;
		this.attr = attr;
		this.dirAttr = dirAttr;
	}

	public Handle getHandle() {
		return handle;
	}
}
