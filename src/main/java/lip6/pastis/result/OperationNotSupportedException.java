package lip6.pastis.result;

/**
 * This exception is thrown whenever the current implementation
 * would not support a given operation.
 */
@SuppressWarnings("serial")
public final class OperationNotSupportedException extends PastisException {
	/** Creates an OperationNotSupportedException. */
	public OperationNotSupportedException() {
		super("Requires Lip6's Past implementation" ,38);
	}
}
