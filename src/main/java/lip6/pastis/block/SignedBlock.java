package lip6.pastis.block;

import java.security.PublicKey;

import lip6.pastis.sec.SecurityController;

/**
 * A mutable block, named by the hash of its own public key, versioned by a
 * stamp and signed by the client that wrote it.
 */
@SuppressWarnings("serial")
public abstract class SignedBlock extends Block {
	private final BlockId blockId;
	private final PublicKey ownKey;
	private BlockStamp stamp = new BlockStamp();
	private PublicKey signerKey;
	private byte[] signature;

	protected SignedBlock(PublicKey ownKey) {
		this.ownKey = ownKey;
		this.blockId = new BlockId(hashId(ownKey));
	}

	public BlockId getBlockId() {
		return blockId;
	}

	public BlockStamp getStamp() {
		return stamp;
	}

	/** Moves to the next version and signs it with the client's key. */
	public void sign(SecurityController securityController) {
		synchronized (SecurityController.class) {
			stamp = stamp.next();
			signerKey = securityController.getClientKey();
			signature = null;
			signature = securityController.sign(this);
		}
	}

	public boolean verify(rice.p2p.commonapi.Id id) {
		synchronized (SecurityController.class) {
			if (!hashId(ownKey).equals(id) || !blockId.getId().equals(id)) return false;
			byte[] signed = signature;
			signature = null;
			try {
				return SecurityController.verify(this, signed, signerKey);
			} finally {
				signature = signed;
			}
		}
	}
}
