package lip6.pastis.result;

import lip6.pastis.Attributes;
import lip6.pastis.Handle;

/** The entry found by a lookup: its handle, attributes and type. */
public final class LookupRes {
	private final Handle handle;
	private final Attributes attr;
	private final int type;

	public LookupRes(Handle handle, Attributes attr, int type) {
		this.handle = handle;
		this.attr = attr;
		this.type = type;
	}

	public Handle getHandle() {
		return handle;
	}

	public Attributes getAttr() {
		return attr;
	}
}
