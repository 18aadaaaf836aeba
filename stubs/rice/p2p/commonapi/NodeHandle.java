/* Stand-in for FreePastry's rice.p2p.commonapi.NodeHandle. */
package rice.p2p.commonapi;

import java.io.Serializable;

public interface NodeHandle extends Serializable {

  /** The network distance from the local node to this node. */
  int proximity();
}
