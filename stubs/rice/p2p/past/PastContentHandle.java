/* Stand-in for FreePastry's rice.p2p.past.PastContentHandle. */
package rice.p2p.past;

import java.io.Serializable;

import rice.p2p.commonapi.Id;
import rice.p2p.commonapi.NodeHandle;

public interface PastContentHandle extends Serializable {

  Id getId();

  NodeHandle getNodeHandle();
}
