package lip6.pastis.result;

/** A failed Pastis operation, with its (Linux) errno. */
@SuppressWarnings("serial")
public class PastisException extends Exception {

	private final int errno;

	public PastisException(String message, int errno) {
		super(message);
		this.errno = errno;
	}

	public int getErrno() {
		return errno;
	}
}
