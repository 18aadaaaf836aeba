package lip6.pastis;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** What a call prints on standard output (where statistics go). */
public final class Printed {

	public static String by(Runnable r) {
		PrintStream saved = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			r.run();
		} finally {
			System.setOut(saved);
		}
		return bytes.toString();
	}
}
