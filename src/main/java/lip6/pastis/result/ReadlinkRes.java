package lip6.pastis.result;

import lip6.pastis.Attributes;
import lip6.pastis.Path;

/** The target of a symbolic link and the link's attributes. */
public final class ReadlinkRes {
	private final Path path;
	private final Attributes attr;

	public ReadlinkRes(Path path, Attributes attr) {
		this.path = path;
		this.attr = attr;
	}

	public Path getPath() {
		return path;
	}
}
