package lip6.util;

/**
 * A series of measures, printed through a format where %c is the count,
 * %m the minimum, %a the average, %M the maximum and %d the standard deviation.
 */
public final class Sample {

    private final String format;
    private long count;
    private long min;
    private long max;
    private double sum;
    private double squares;

    public Sample(String format) {
        this.format = format;
        reset();
    }

    public synchronized void add(long value) {
        count++;
        sum += value;
        squares += (double) value * value;
        min = Math.min(min, value);
        max = Math.max(max, value);
    }

    /** Folds another sample's measures into this one. */
    public synchronized void add(Sample other) {
        synchronized (other) {
            count += other.count;
            sum += other.sum;
            squares += other.squares;
            min = Math.min(min, other.min);
            max = Math.max(max, other.max);
        }
    }

    public synchronized void reset() {
        count = 0;
        sum = 0;
        squares = 0;
        min = Long.MAX_VALUE;
        max = Long.MIN_VALUE;
    }

    public synchronized String toString() {
        double average = count == 0 ? 0 : sum / count;
        double deviation = count == 0 ? 0 : Math.sqrt(Math.max(0, squares / count - average * average));
        return format.replace("%c", "" + count)
            .replace("%m", "" + (count == 0 ? 0 : min))
            .replace("%a", String.format("%.1f", average))
            .replace("%M", "" + (count == 0 ? 0 : max))
            .replace("%d", String.format("%.1f", deviation));
    }
}
