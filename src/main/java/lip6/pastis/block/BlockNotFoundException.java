package lip6.pastis.block;

/** No valid replica of a block was found. */
@SuppressWarnings("serial")
public final class BlockNotFoundException extends Exception {

	public BlockNotFoundException() {
		super("block not found");
	}

	public BlockNotFoundException(String message) {
		super(message);
	}
}
