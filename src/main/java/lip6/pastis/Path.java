/*
 * Wraps a symbolic link's target string; two paths are equal when their strings are, and toString
 * gives the string back unchanged.
 */
package lip6.pastis;

import java.io.Serializable;

/** A symbolic link's target. */
@SuppressWarnings("serial")
public final class Path implements Serializable {
	private final String value;

	public Path(String value) {
		this.value = value;
	}

	public boolean equals(Object o) {
		return o instanceof Path && value.equals(((Path) o).value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}
}
