package lip6.util;

/**
 * An object that keeps statistics: the current set (0) and the totals
 * folded in at each reset (1).
 */
public interface StatisticsPrinter {

    String[] STATS_STRINGS = { "true stats", "filtered stats" };

    void printStats();

    void printStats(int level);

    void resetStats();
}
