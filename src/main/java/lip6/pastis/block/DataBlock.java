package lip6.pastis.block;

/** A caller's byte range of a file: its offset and bytes (never stored). */
public final class DataBlock {
	private final int offset;
	private final byte[] data;

	public DataBlock(int offset, byte[] data) {
		this(offset, data, false);
	}

	/** The range at offset, holding the given bytes or (copy) a copy of them. */
	public DataBlock(int offset, byte[] data, boolean copy) {
		this.offset = offset;
		this.data = copy ? data.clone() : data;
	}

	public int getOffset() {
		return offset;
	}

	public int getSize() {
		return data.length;
	}

	/** The bytes, or (copy) a copy of them. */
	public byte[] getData(boolean copy) {
		return copy ? data.clone() : data;
	}
}
