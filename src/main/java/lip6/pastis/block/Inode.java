package lip6.pastis.block;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lip6.pastis.Attributes;
import lip6.pastis.Name;
import lip6.pastis.sec.SecurityController;

/** A file, directory or symbolic link: a signed block holding the attributes. */
@SuppressWarnings("serial")
public abstract class Inode extends SignedBlock {

	public static final String[] ENTRY_TYPES = { "file", "directory", "symlink" };

	/** Names of the inodes, for the logs only. */
	private static final Map<BlockId, String> debugNames = new ConcurrentHashMap<BlockId, String>();

	private final Attributes attributes;

	/** A new inode of the given type, with its own key pair. */
	protected Inode(Attributes attributes, int type, SecurityController securityController) {
		super(securityController.generateKeyPair().getPublic());
		this.attributes = attributes;
		attributes.setType(type);
		attributes.setFileId(ByteBuffer.wrap(getBlockId().getId().toByteArray()).getLong());
	}

	public Attributes getAttributes() {
		return attributes;
	}

	public int getType() {
		return attributes.getType();
	}

	public static void setInodeDebugName(Inode inode, Name name) {
		setInodeDebugName(inode.getBlockId(), name);
	}

	public static void setInodeDebugName(BlockId blockId, Name name) {
		debugNames.put(blockId, name.toString());
	}

	public static String getInodeDebugName(BlockId blockId) {
		return debugNames.get(blockId);
	}

	public String toString() {
		return ENTRY_TYPES[getType()] + "(" + getInodeDebugName(getBlockId()) + ", " + getBlockId() + ", " + getStamp() + ")";
	}
}
