package lip6.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Format {

    private Format() {
    }

    /** Formats a time in milliseconds as a readable date. */
    public static String toDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(millis));
    }
}
