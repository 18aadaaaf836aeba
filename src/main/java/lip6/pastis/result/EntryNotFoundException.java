/*
 * Reports an absent entry, carrying errno 2 through PastisException.
 */
package lip6.pastis.result;

/** No such entry (errno 2). */
@SuppressWarnings("serial")
public final class EntryNotFoundException extends PastisException {
	public EntryNotFoundException() {
		super("no such entry", 2);
	}
}
