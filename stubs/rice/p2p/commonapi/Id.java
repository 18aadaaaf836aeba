/* Stand-in for FreePastry's rice.p2p.commonapi.Id. */
package rice.p2p.commonapi;

import java.io.Serializable;

public interface Id extends Comparable, Serializable {
}
