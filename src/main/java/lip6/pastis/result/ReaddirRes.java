package lip6.pastis.result;

import java.util.List;

/** The entries of a directory. */
public final class ReaddirRes {
	private final List entries;

	public ReaddirRes(List entries) {
		this.entries = entries;
	}

	public List getEntries() {
		return entries;
	}
}
