package lip6.pastis;

/** How a file is created: exclusively or not, with the caller's verifier. */
public final class CreateFlags {
	private final boolean exclusive;
	private final Object verifier;

	public CreateFlags(boolean exclusive, Object verifier) {
		this.exclusive = exclusive;
		this.verifier = verifier;
	}
}
