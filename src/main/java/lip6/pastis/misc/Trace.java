package lip6.pastis.misc;

/** Trace messages, printed on standard error when their level is on. */
public final class Trace {

    private Trace() {
    }

    /** Prints the text when the mask's bit is on in the trace setting; mask -1 always prints. */
    public static void i(int mask, String text) {
        if (mask == -1 || (PastisConfiguration.getInstance().trace & mask) != 0) {
            System.err.println(text);
        }
    }

    /** Prints statistics. */
    public static void p(String text) {
        System.out.println(text);
    }
}
