/*
 * Checks Chrono's timers: a started slot reports at least the time slept, and start times forced
 * into its private chronos array give fixed elapsed strings.
 */
package lip6.pastis.test;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import lip6.util.pastry.LocalNode;

import org.junit.jupiter.api.Test;

class ChronoTest {

	@Test
	void measuresAndFormatsElapsedTime() throws Exception {
		Chrono chrono = new Chrono();
		chrono.setStart(3);
		Thread.sleep(20);
		assertTrue(chrono.getElapsed(3) >= 20);

		Field chronos = Chrono.class.getDeclaredField("chronos");
		chronos.setAccessible(true);
		((long[]) chronos.get(chrono))[0] = LocalNode.currentTimeMillis() - 125042;
		// 125042 ms prints as seconds and as m:ss, 125.042 and 2:05.042; the pattern allows a few
		// more milliseconds.
		assertTrue(chrono.getElapsedStr(0).matches("125\\.0[4-9]\\d  \\(2:05\\.0[4-9]\\d\\)"), chrono.getElapsedStr(0));
		((long[]) chronos.get(chrono))[1] = LocalNode.currentTimeMillis() - 7;
		assertTrue(chrono.getElapsedStr(1).matches("0\\.0\\d\\d  \\(0:00\\.0\\d\\d\\)"), chrono.getElapsedStr(1));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> chrono.setStart(10));
	}
}
