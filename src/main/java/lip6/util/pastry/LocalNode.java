package lip6.util.pastry;

import java.time.Clock;

import rice.pastry.PastryNode;

/**
 * The local node's context: the clock everything uses, the Pastry node
 * the calling thread works for, and the Pastry random seed.
 */
public final class LocalNode {

    private static final Clock clock = Clock.systemUTC();

    private static final ThreadLocal<PastryNode> pastryNode = new ThreadLocal<PastryNode>();

    private LocalNode() {
    }

    public static long currentTimeMillis() {
        return clock.millis();
    }

    public static Clock getClock() {
        return clock;
    }

    /** Keeps (set true) or drops (set false) the node the calling thread works for. */
    public static void setPastryNode(PastryNode node, boolean set) {
        if (set) pastryNode.set(node);
        else pastryNode.remove();
    }

    /** The Pastry random seed, -1 when there is none. */
    public static long getSeed() {
        return PastryConfiguration.getInstance().seed;
    }
}
