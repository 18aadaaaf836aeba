package lip6.pastis.result;

/** A write larger than allowed (errno 27). */
@SuppressWarnings("serial")
public final class InvalidBlockSizeException extends PastisException {
	public InvalidBlockSizeException() {
		super("invalid block size", 27);
	}
}
