package lip6.pastis.block;

import java.io.Serializable;

import lip6.pastis.sec.SecurityController;
import rice.pastry.Id;

/** A unit of storage, named by its block id and checked against it. */
@SuppressWarnings("serial")
public abstract class Block implements Serializable {

	public abstract BlockId getBlockId();

	/** Whether this block is the one the given id names. */
	public abstract boolean verify(rice.p2p.commonapi.Id id);

	/** The id made from the hash of an object. */
	static Id hashId(Serializable object) {
		synchronized (SecurityController.class) {
			return Id.build(SecurityController.hash(object));
		}
	}
}
