/*
 * Stand-in for the adapter of an outside DB column-encryption product (used for the [E[..]] and
 * [D[..]] SQL markup when XMatrix.EXT_USEDBSECURITY is on); the product is not available here.
 * This stand-in encrypts with com.gallarel.common.Crypt (key XMatrix.CRYPT_KEY). With a named
 * key the key name is sealed into the cipher text with the value and checked on decryption; it
 * is not a separate cipher key.
 */
package com.gallarel.outer.ext;

import com.gallarel.common.Crypt;

public class DbmsSecurity {

	private static final DbmsSecurity mInstance = new DbmsSecurity();

	/** separates the key name from the value in the sealed text */
	private static final char KEY_SEPARATOR = '\u0000';

	private DbmsSecurity() {
	}

	public static DbmsSecurity getInstance() {
		return mInstance;
	}

	/**
	 * The value encrypted with Crypt.
	 */
	public String getEncrypt(String value) throws Exception {
		return encrypt(value);
	}

	/**
	 * The value encrypted with Crypt together with the key name.
	 */
	public String getEncrypt(String value, String key) throws Exception {
		return encrypt(key + KEY_SEPARATOR + value);
	}

	/**
	 * The value decrypted with Crypt; throws when it is not a cipher text of this key.
	 */
	public String getDecrypt(String value) throws Exception {
		return decrypt(value);
	}

	/**
	 * The value decrypted with Crypt; throws when it was not encrypted with the key name.
	 */
	public String getDecrypt(String value, String key) throws Exception {
		String text = decrypt(value);
		String head = key + KEY_SEPARATOR;
		if (!text.startsWith(head)) {
			throw new Exception("DbmsSecurity: the value was not encrypted with key [" + key + "]");
		}
		return text.substring(head.length());
	}

	private static String encrypt(String text) throws Exception {
		String result = new Crypt().getEncrypt(text);
		if (result == null || result.length() == 0) {
			throw new Exception("DbmsSecurity: the value can't be encrypted");
		}
		return result;
	}

	private static String decrypt(String value) throws Exception {
		String result = new Crypt().getDecrypt(value);
		// Crypt gives "" for a text that doesn't decrypt; the plain value of a cipher text is
		// never "" (DataSecurity doesn't encrypt "").
		if (result == null || result.length() == 0) {
			throw new Exception("DbmsSecurity: the value can't be decrypted");
		}
		return result;
	}
}
