package lip6.pastis.sec;

import java.io.Serializable;

/** A private key encrypted with a secret key. */
@SuppressWarnings("serial")
public final class EncryptedPrivateKey implements Serializable {
	private final byte[] wrappedKey;

	public EncryptedPrivateKey(byte[] wrappedKey) {
		this.wrappedKey = wrappedKey;
	}

	public byte[] getWrappedKey() {
		return wrappedKey;
	}
}
