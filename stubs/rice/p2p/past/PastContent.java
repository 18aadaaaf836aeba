/* Stand-in for FreePastry's rice.p2p.past.PastContent. */
package rice.p2p.past;

import java.io.Serializable;

import rice.p2p.commonapi.Id;

public interface PastContent extends Serializable {

  Id getId();

  /** Returns what to store given what the replica holds (may be null); throwing refuses it. */
  PastContent checkInsert(Id id, PastContent existingContent) throws PastException;

  PastContentHandle getHandle(Past local);
}
