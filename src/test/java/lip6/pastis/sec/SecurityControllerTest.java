/*
 * Exercises SecurityController through its public calls: signing and verifying string lists,
 * 20-byte content hashes, key-pair generation, private-key encryption, signature specifications,
 * statistics printing and key comparison. One controller is built once, after the configured
 * specification is accepted, and several tests share it, so its statistics and client key carry
 * over between them. Tests that change the shared Pastry seed, PASTIS random seed or signature
 * specification put them back in finally blocks, so later tests see the configured values.
 */
package lip6.pastis.sec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.SecretKey;

import lip6.pastis.Printed;
import lip6.pastis.misc.PastisConfiguration;
import lip6.util.pastry.PastryConfiguration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SecurityControllerTest {

	/**
	 * Shared by the tests; its key was made without a seed, which the deterministic-key test
	 * relies on.
	 */
	static SecurityController controller;

	@BeforeAll
	static void setUp() {
		// Makes sure user.home exists, since the key-pair file checked below is created there.
		new File(System.getProperty("user.home")).mkdirs();
		// The specification must be accepted before any controller is built; asserting it makes a
		// bad configuration fail at setup.
		assertTrue(SecurityController.setSignatureSpecification(PastisConfiguration.getInstance().signatureSpecification));
		controller = new SecurityController();
	}

	@Test
	void signsAndVerifiesWithClientAndGivenKeys() {
		ArrayList<String> data = new ArrayList<String>(Arrays.asList("a", "b"));
		byte[] signature = controller.sign(data);
		// The controller signs with its own key, whose public half getClientKey returns.
		assertTrue(SecurityController.verify(data, signature, controller.getClientKey()));

		KeyPair other = controller.generateKeyPair();
		assertFalse(SecurityController.verify(data, signature, other.getPublic()));
		byte[] otherSignature = SecurityController.sign(data, other.getPrivate());
		assertTrue(SecurityController.verify(data, otherSignature, other.getPublic()));

		data.add("c");
		// Adding "c" changes the signed content, so the old signature no longer verifies.
		assertFalse(SecurityController.verify(data, signature, controller.getClientKey()));
	}

	@Test
	void hashesByContent() {
		byte[] hash = SecurityController.hash("block");
		assertEquals(20, hash.length);
		// A distinct String with equal characters gives the same bytes, so the hash depends on
		// content, not identity.
		assertArrayEquals(hash, SecurityController.hash(new String("block")));
		assertFalse(Arrays.equals(hash, SecurityController.hash("other")));
	}

	@Test
	void generatesKeyPairsAndKeepsThemPerSeed() {
		for (int i = 0; i < 3; i++) assertNotNull(controller.generateKeyPair());

		PastryConfiguration pastry = PastryConfiguration.getInstance();
		File list = new File(System.getProperty("user.home"), ".pastis.DSA.42.keypairs");
		// Deleted first so that exists() below proves the first generation wrote it.
		list.delete();
		pastry.seed = 42;
		try {
			KeyPair first = new SecurityController().generateKeyPair();
			assertTrue(list.exists());
			KeyPair again = new SecurityController().generateKeyPair();
			// Two fresh controllers with seed 42 yield equal public keys, so the pair is kept per
			// seed, not drawn anew.
			assertEquals(0, SecurityController.compareKeys(first.getPublic(), again.getPublic()));
		} finally {
			// Reset even on failure, so other tests are not bound to the seed-42 pair.
			pastry.seed = -1;
		}
	}

	@Test
	void deterministicRandomGivesTheSameKeysForTheSameSeed() {
		PastisConfiguration configuration = PastisConfiguration.getInstance();
		configuration.randomSeed = 7;
		try {
			SecurityController one = new SecurityController();
			SecurityController two = new SecurityController();
			assertEquals(0, SecurityController.compareKeys(one.getClientKey(), two.getClientKey()));
			// The shared controller was built without seed 7, so its key must differ.
			assertNotEquals(0, SecurityController.compareKeys(one.getClientKey(), controller.getClientKey()));
		} finally {
			configuration.randomSeed = -1;
		}
	}

	@Test
	void encryptsAndDecryptsPrivateKeys() {
		KeyPair pair = controller.generateKeyPair();
		SecretKey secret = controller.generateSecretKey();
		EncryptedPrivateKey encrypted = controller.encryptKey(pair.getPrivate(), secret);
		assertFalse(Arrays.equals(pair.getPrivate().getEncoded(), encrypted.getWrappedKey()));
		// Wrapping the same key twice gives different bytes, so each encryption draws fresh
		// randomness and wrapped keys cannot be compared.
		assertFalse(Arrays.equals(encrypted.getWrappedKey(), controller.encryptKey(pair.getPrivate(), secret).getWrappedKey()));
		assertArrayEquals(pair.getPrivate().getEncoded(), controller.decryptKey(encrypted, secret).getEncoded());
		assertArrayEquals(pair.getPrivate().getEncoded(),
				controller.systemDecryptKey(controller.systemEncryptKey(pair.getPrivate())).getEncoded());
	}

	@Test
	void rsaKeysDecryptAndASpecificationWithoutDigestIsRefused() {
		try {
			// The format is algorithm, key size and digest, separated by colons.
			assertTrue(SecurityController.setSignatureSpecification("RSA:1024:SHA256"));
			SecurityController rsa = new SecurityController();
			KeyPair pair = rsa.generateKeyPair();
			assertArrayEquals(pair.getPrivate().getEncoded(),
					rsa.systemDecryptKey(rsa.systemEncryptKey(pair.getPrivate())).getEncoded());
			assertTrue(SecurityController.setSignatureSpecification(""));
			// An empty specification is accepted, but one without a digest part is refused.
			assertFalse(SecurityController.setSignatureSpecification("DSA:1024"));
		} finally {
			// The specification is static, so it is restored even when an assertion above fails.
			assertTrue(SecurityController.setSignatureSpecification(PastisConfiguration.getInstance().signatureSpecification));
		}
	}

	@Test
	void printsAndResetsStatistics() {
		controller.sign("x");
		// A fast generation can round to 0ms, which would break the check on the totals below, so
		// keys are generated until some CPU time shows.
		while (Printed.by(() -> controller.printStats(0)).contains("key generations CPU: 0ms"))
			controller.generateKeyPair();
		// After this, level 0 shows zero signatures while level 1 still counts the signature and
		// generations made above.
		controller.resetStats();
		String current = Printed.by(() -> controller.printStats(0));
		assertTrue(current.startsWith("Signature statistics - true stats"), current);
		assertTrue(current.contains("signatures: 0,"), current);
		String totals = Printed.by(() -> controller.printStats(1));
		assertTrue(totals.startsWith("Signature statistics - filtered stats"), totals);
		assertFalse(totals.contains("signatures: 0,"), totals);
		assertFalse(totals.contains("key generations CPU: 0ms"), totals);
	}

	@Test
	void comparesKeysAndPrintsThem() {
		KeyPair a = controller.generateKeyPair();
		KeyPair b = controller.generateKeyPair();
		assertEquals(0, SecurityController.compareKeys(a.getPublic(), a.getPublic()));
		// Swapping the arguments flips the sign of the result.
		assertEquals(Integer.signum(SecurityController.compareKeys(a.getPublic(), b.getPublic())),
				-Integer.signum(SecurityController.compareKeys(b.getPublic(), a.getPublic())));
		// Bytes {1, 10} print as "0A01": last byte first, two uppercase hex digits each.
		assertEquals("0A01", SecurityController.stringValue(new byte[] { 1, 10 }));
		// A key prints as three 8-digit hex groups joined by "...".
		assertTrue(SecurityController.stringValue(a.getPublic()).matches("[0-9A-F]{8}\\.\\.\\.[0-9A-F]{8}\\.\\.\\.[0-9A-F]{8}"));
	}
}
