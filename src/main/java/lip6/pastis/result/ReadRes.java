package lip6.pastis.result;

import lip6.pastis.Attributes;
import lip6.pastis.block.DataBlock;

/** The bytes read, the file's attributes and whether the end of file was reached. */
public final class ReadRes {
	private final DataBlock dblock;
	private final Attributes attr;
	private boolean eof;

	public ReadRes(DataBlock dblock, Attributes attr) {
		this.dblock = dblock;
		this.attr = attr;
	}

	public void seteof(boolean eof) {
		this.eof = eof;
	}

	public DataBlock getDataBlock() {
		return dblock;
	}
}
