package lip6.pastis.past;

import lip6.pastis.block.ContHashBlock;
import rice.p2p.commonapi.Id;
import rice.p2p.past.PastContent;

/** A content-hash block as PAST stores it: what is stored is kept. */
@SuppressWarnings("serial")
public final class CHBPast extends BlockPast {

  public CHBPast(ContHashBlock block) {
    super(block);
  }

  public PastContent checkInsert(Id id, PastContent existingContent) {
    return existingContent != null ? existingContent : this;
  }
}
