/*
 * Stand-in for the adapter of an outside DB column-encryption product (used for the [E[..]] and
 * [D[..]] SQL markup when XMatrix.EXT_USEDBSECURITY is on); the product is not available here.
 * This stand-in encrypts with com.gallarel.common.Crypt (key XMatrix.CRYPT_KEY); it has no
 * separate named keys, so the key name of the markup is not used.
 */
package com.gallarel.outer.ext;

import com.gallarel.common.Crypt;

public class DbmsSecurity {

	private static final DbmsSecurity mInstance = new DbmsSecurity();

	private DbmsSecurity() {
	}

	public static DbmsSecurity getInstance() {
		return mInstance;
	}

	public String getEncrypt(String value) throws Exception {
		String result = new Crypt().getEncrypt(value);
		if (result == null || result.length() == 0) {
			throw new Exception("DbmsSecurity: the value can't be encrypted");
		}
		return result;
	}

	public String getEncrypt(String value, String key) throws Exception {
		return getEncrypt(value);
	}

	/**
	 * The value decrypted with Crypt; throws when it is not a cipher text of this key.
	 */
	public String getDecrypt(String value) throws Exception {
		String result = new Crypt().getDecrypt(value);
		if (result == null || result.length() == 0) {
			throw new Exception("DbmsSecurity: the value can't be decrypted");
		}
		return result;
	}

	public String getDecrypt(String value, String key) throws Exception {
		return getDecrypt(value);
	}
}
