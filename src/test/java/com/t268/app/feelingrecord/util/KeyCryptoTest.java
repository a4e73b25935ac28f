/*
 * Plain JUnit test of KeyCrypto. It checks that text round-trips, that the same key and text give
 * the same output, and that the output is printable with no "---", "###" or "@@@", the separators
 * used in backup lines. It also checks that a wrong key, an altered last character and null input
 * are all rejected.
 */
package com.t268.app.feelingrecord.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyCryptoTest {

	/**
	 * Passes only if decrypt throws an Exception. fail throws an AssertionError, which the catch
	 * does not take, so a successful decrypt fails the test.
	 */
	private void assertThrows(String key, String text) {
		try {
			KeyCrypto.decrypt(key, text);
			fail("decrypted " + text);
		} catch (Exception e) {
		}
	}

	@Test
	public void roundTripAndRejects() throws Exception {
		String text = "Ünïcode---text###\n@@@ 42";
		String sealed = KeyCrypto.encrypt("seed", text);
		assertEquals(text, KeyCrypto.decrypt("seed", sealed));
		assertEquals(sealed, KeyCrypto.encrypt("seed", text));
		assertTrue(sealed.matches("\\p{Graph}+"));
		assertFalse(sealed.contains("---") || sealed.contains("###") || sealed.contains("@@@"));

		assertThrows("seed2", sealed);
		char last = sealed.charAt(sealed.length() - 1);
		// Swaps the last character between '0' and '1', so the input always differs from the
		// sealed text.
		assertThrows("seed", sealed.substring(0, sealed.length() - 1) + (last == '0' ? '1' : '0'));
		assertThrows("seed", null);
		try {
			KeyCrypto.encrypt("seed", null);
			fail();
		} catch (Exception e) {
		}
	}
}
