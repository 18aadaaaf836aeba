/* Stand-in for FreePastry's rice.pastry.PastryNode: a node of the ring stand-in. TO BE COMPLETED */
package rice.pastry;

public class PastryNode {
}
