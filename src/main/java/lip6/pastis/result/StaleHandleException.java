package lip6.pastis.result;

/** The handle's inode is gone (errno 116). */
@SuppressWarnings("serial")
public final class StaleHandleException extends PastisException {
	public StaleHandleException() {
		super("stale handle", 116);
	}
}
