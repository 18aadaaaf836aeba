package lip6.pastis.sec;

import java.security.SecureRandom;
import java.util.Random;

import lip6.pastis.misc.PastisConfiguration;

/**
 * A random source that gives the same bytes for the same randomSeed setting,
 * so that keys can be generated again.
 */
@SuppressWarnings("serial")
public final class DeterministicSecureRandom extends SecureRandom {
	private final Random random = new Random(PastisConfiguration.getInstance().randomSeed);

	public synchronized void nextBytes(byte[] bytes) {
		random.nextBytes(bytes);
	}
}
