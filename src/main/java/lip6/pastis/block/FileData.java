package lip6.pastis.block;

/** One block of a file's data: its block number and bytes. */
@SuppressWarnings("serial")
public final class FileData extends ContHashBlock {
	private final int blocknum;
	private final byte[] data;

	public FileData(int blocknum, byte[] data) {
		this.blocknum = blocknum;
		this.data = data;
	}

	public int blocknum() {
		return blocknum;
	}

	public byte[] getData() {
		return data;
	}

	public String toString() {
		return "FileData(" + blocknum + ", " + data.length + " bytes)";
	}
}
