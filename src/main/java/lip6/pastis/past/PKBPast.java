package lip6.pastis.past;

import lip6.pastis.block.BlockStamp;
import lip6.pastis.block.SignedBlock;
import rice.p2p.commonapi.Id;
import rice.p2p.past.Past;
import rice.p2p.past.PastContent;
import rice.p2p.past.PastContentHandle;
import rice.p2p.past.PastException;

/** A signed (public-key) block as PAST stores it: the newer stamp is kept. */
@SuppressWarnings("serial")
public abstract class PKBPast extends BlockPast {

  protected PKBPast(SignedBlock block) {
    super(block);
  }

  BlockStamp getStamp() {
    return ((SignedBlock) getBlock()).getStamp();
  }

  /** Accepts a stamp newer than or equal to the stored one; refuses an older one. */
  public PastContent checkInsert(Id id, PastContent existingContent) throws PastException {
    if (existingContent != null && getStamp().compareTo(((PKBPast) existingContent).getStamp()) < 0)
      throw new PastException("older version " + getStamp() + " refused");
    return this;
  }

  public PastContentHandle getHandle(Past local) {
    return new InodePastHandle(getId(), local.getLocalNodeHandle(), getStamp());
  }
}
