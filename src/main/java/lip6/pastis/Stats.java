package lip6.pastis;

/**
 * Class used to return stats about filesystem.
 */
public class Stats {
    /**
     * Plain public fields with no checks; whoever builds the stats must fill in every one.
     */
    public int blockSize;
    public int nameLength;
    public int blocksTotal;
    public int blocksFree;
    public int filesTotal;
    public int filesFree;
}
