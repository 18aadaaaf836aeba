package lip6.util.pastry;

import lip6.pastis.misc.PastisConfiguration;

/**
 * The Pastry settings: each public field has its default here and can be
 * overridden by the system property pastry.&lt;field&gt;.
 */
public final class PastryConfiguration {

    private static final PastryConfiguration instance = new PastryConfiguration();

    /** Whether the LS3 leaf set is used (many inodes created: keep many key pairs ready). */
    public boolean usingLS3 = false;

    /** The Pastry random seed, -1 for none. */
    public long seed = -1;

    /** The number of nodes of the ring the start builds. */
    public int nodes = 3;

    /** The number of replicas of each object. */
    public int replicationFactor = 3;

    private PastryConfiguration() {
        PastisConfiguration.load(this, "pastry.");
    }

    public static PastryConfiguration getInstance() {
        return instance;
    }
}
