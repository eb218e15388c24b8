package com.gallarel.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class CryptTest {

	@Test
	public void roundTripIsDeterministicAndTextSafe() {
		String text = "admin<@c@>FLD§0001 한글";
		String enc = new Crypt().getEncrypt(text);
		assertEquals(enc, new Crypt().getEncrypt(text));
		assertTrue(enc.matches("[A-Za-z0-9_-]+"));
		assertEquals(text, new Crypt().getDecrypt(enc));
		assertEquals("", new Crypt().getDecrypt("not encrypted"));
	}

	@Test
	public void wrongKeyFails() {
		String enc = new Crypt().getEncrypt("admin");
		String key = XMatrix.CRYPT_KEY;
		try {
			XMatrix.CRYPT_KEY = key + "-other";
			assertNotEquals("admin", new Crypt().getDecrypt(enc));
			assertEquals("", new Crypt().getDecrypt(enc));
		} finally {
			XMatrix.CRYPT_KEY = key;
		}
	}

	@Test
	public void passwordHashes() {
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", new Crypt().encrypt256("abc"));
		assertEquals(128, new Crypt().encrypt512("abc").length());
	}
}
