package lip6.pastis.misc;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Random;

/**
 * The Pastis settings: each public field has its default here and can be
 * overridden by the system property pastis.&lt;field&gt;.
 */
public final class PastisConfiguration {

    private static final PastisConfiguration instance = new PastisConfiguration();

    /** Trace levels printed by Trace.i (a bit mask, 0: none). */
    public int trace = 0;

    /** Signature specification ALG:LEN:DIGEST handed to SecurityController. */
    public String signatureSpecification = "DSA:1024:SHA1";

    /** Folder where the ring stand-in keeps its nodes' objects. */
    public String storage = System.getProperty("user.home") + "/.pastis-storage";

    public int inodeCacheSize = 1000;
    public int blockCacheSize = 1000;
    public boolean doParallelDirectoryUpdate = true;

    public boolean useHandlesCaching = false;
    public int inodeHandleCacheSize = 1000;
    public boolean skipUnecessaryWriteBack = true;
    /** How mutable blocks are fetched: 0 REGULAR, 1 FAST, 2 DIRECT. */
    public int fetchMutableBlockMethod = 0;
    public boolean haveNetworkPositioning = false;

    /** Random seed for key generation, -1 for a secure random source. */
    public long randomSeed = -1;

    /** Probability (0 to 1) that simulateFailure answers true. */
    public double failureRate = 0;

    private final Random random = new Random();

    private PastisConfiguration() {
        load(this, "pastis.");
    }

    public static PastisConfiguration getInstance() {
        return instance;
    }

    /** Whether to act as if a failure happened, at the rate failureRate. */
    public boolean simulateFailure() {
        return failureRate > 0 && random.nextDouble() < failureRate;
    }

    /** Sets each public field of the settings object from the system property prefix+name. */
    public static void load(Object settings, String prefix) {
        for (Field field : settings.getClass().getFields()) {
            String value = System.getProperty(prefix + field.getName());
            if (value == null || Modifier.isStatic(field.getModifiers())) continue;
            try {
                Class<?> type = field.getType();
                if (type == int.class) field.setInt(settings, Integer.parseInt(value));
                else if (type == long.class) field.setLong(settings, Long.parseLong(value));
                else if (type == double.class) field.setDouble(settings, Double.parseDouble(value));
                else if (type == boolean.class) field.setBoolean(settings, Boolean.parseBoolean(value));
                else field.set(settings, value);
            } catch (Exception e) {
                throw new IllegalArgumentException(prefix + field.getName() + "=" + value, e);
            }
        }
    }
}
