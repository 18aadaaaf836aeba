/*
 * Runs up to ten independent stopwatches, one start time per slot index; call setStart on a slot
 * before reading it, since an unset slot holds zero.
 */
package lip6.pastis.test;

import lip6.util.pastry.LocalNode;

public final class Chrono {
    
    private static final int maxchronos = 10;
    
    private long[] chronos;
    
    public Chrono() {
        this.chronos = new long[maxchronos];
    }
    
    /**
     * Index must be 0 to 9, otherwise the array access throws.
     */
    public void setStart(final int index) {
        chronos[index] = LocalNode.currentTimeMillis();
    }
    
    public long getElapsed(final int index) {
        return LocalNode.currentTimeMillis() - chronos[index];
    }
    
    // Formats as "seconds.millis  (minutes:seconds.millis)"
    public String getElapsedStr(final int index) {
        final long elapsedTime = getElapsed(index);
        final long elapsed_s = elapsedTime / 1000;
        final long elapsed_ms = elapsedTime % 1000;
        final long seconds = elapsed_s % 60;
        String elapsed_ms_fmt = "" + elapsed_ms;
        String seconds_fmt = "" + seconds;
        // Pads milliseconds to three digits, so 7 becomes "007" and 45 becomes "045".
        if (elapsed_ms / 100 == 0) {
            if (elapsed_ms / 10 == 0)
                elapsed_ms_fmt = "00" + elapsed_ms_fmt;
            else
                elapsed_ms_fmt = "0" + elapsed_ms_fmt;
        }
        if (seconds / 10 == 0)
            seconds_fmt = "0" + seconds_fmt;
        // For 83045 ms this yields "83.045  (1:23.045)"; the first part keeps total seconds, not
        // seconds within the minute.
        return "" + elapsed_s + "." + elapsed_ms_fmt + "  ("
                + (elapsed_s / 60) + ":" + seconds_fmt + "." + elapsed_ms_fmt
                + ")";
    }
}
