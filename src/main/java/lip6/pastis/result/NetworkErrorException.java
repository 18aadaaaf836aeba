package lip6.pastis.result;

/** A failure of the block store (errno 5). */
@SuppressWarnings("serial")
public final class NetworkErrorException extends PastisException {
	public NetworkErrorException(String message) {
		super(message, 5);
	}
}
