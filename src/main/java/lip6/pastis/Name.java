/*
 * Wraps a directory entry's name; BlockSpread finds entries by comparing names with equals, so two
 * names match when their strings are equal.
 */
package lip6.pastis;

import java.io.Serializable;

/** A directory entry's name. */
@SuppressWarnings("serial")
public final class Name implements Serializable {
	private final String value;

	public Name(String value) {
		this.value = value;
	}

	public boolean equals(Object o) {
		return o instanceof Name && value.equals(((Name) o).value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}
}
