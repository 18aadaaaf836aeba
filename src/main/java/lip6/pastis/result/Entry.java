package lip6.pastis.result;

import lip6.pastis.Name;

/** A directory entry as readdir lists it: its name and file id. */
public final class Entry {
	private final Name name;
	private final long fileId;

	public Entry(Name name, long fileId) {
		this.name = name;
		this.fileId = fileId;
	}

	public Name getName() {
		return name;
	}
}
