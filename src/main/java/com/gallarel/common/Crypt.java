package com.gallarel.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;

import com.gallarel.Data.LogManager;

/**
 * Reversible text encryption with the key XMatrix.CRYPT_KEY, and SHA-256 / SHA-512 hashes.
 * getEncrypt is deterministic (the same text always gives the same cipher text): AES-256/CTR
 * whose IV is an HMAC-SHA256 of the plain text (synthetic IV), written as URL-safe Base64
 * without padding of IV + cipher text. getDecrypt checks that HMAC, so text that was not
 * encrypted with the same key gives "".
 */
public class Crypt {

	private static final int IV_SIZE = 16;

	private final String mKey;

	public Crypt() {
		mKey = XMatrix.CRYPT_KEY == null ? "" : XMatrix.CRYPT_KEY;
	}

	/**
	 * The encrypted text; null for null, "" for "" or when encryption fails.
	 */
	public String getEncrypt(String text) {
		if (text == null) {
			return null;
		}
		if (text.length() == 0) {
			return "";
		}
		try {
			byte[][] keys = getKeys();
			byte[] plain = text.getBytes(StandardCharsets.UTF_8);
			// The IV is the first 16 bytes of the HMAC of the plain text; getDecrypt recomputes it
			// as the check value.
			byte[] iv = getIV(keys[1], plain);
			byte[] data = getCipher(Cipher.ENCRYPT_MODE, keys[0], iv).doFinal(plain);
			// The layout is 16 IV bytes, then CTR cipher bytes as many as the plain bytes. E.g.
			// "abc" gives 19 bytes, 26 Base64 characters.
			byte[] result = new byte[IV_SIZE + data.length];
			System.arraycopy(iv, 0, result, 0, IV_SIZE);
			System.arraycopy(data, 0, result, IV_SIZE, data.length);
			return Base64.getUrlEncoder().withoutPadding().encodeToString(result);
		} catch (Exception e) {
			LogManager.WriteLog("Crypt.getEncrypt()", e);
			return "";
		}
	}

	/**
	 * The decrypted text; null for null, "" for "" and for text that doesn't decrypt with this key.
	 */
	public String getDecrypt(String text) {
		if (text == null) {
			return null;
		}
		if (text.length() == 0) {
			return "";
		}
		try {
			// Text that is not URL-safe Base64 throws here and gives "".
			byte[] data = Base64.getUrlDecoder().decode(text);
			// At least one cipher byte must follow the IV; "" never reaches this point.
			if (data.length <= IV_SIZE) {
				throw new IllegalArgumentException("too short");
			}
			byte[][] keys = getKeys();
			byte[] iv = Arrays.copyOf(data, IV_SIZE);
			byte[] plain = getCipher(Cipher.DECRYPT_MODE, keys[0], iv).doFinal(data, IV_SIZE, data.length - IV_SIZE);
			// MessageDigest.isEqual compares every byte instead of stopping at the first
			// difference.
			if (!MessageDigest.isEqual(iv, getIV(keys[1], plain))) {
				throw new IllegalArgumentException("wrong key or altered text");
			}
			return new String(plain, StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Logged only as debug; the caller just sees "".
			LogManager.Debug("Crypt.getDecrypt()", "not decrypted: " + e.getMessage());
			return "";
		}
	}

	/**
	 * SHA-256 of the UTF-8 text as lower-case hex (AdminHelper calls it by reflection).
	 */
	public String encrypt256(String text) {
		return DigestUtils.sha256Hex(text);
	}

	/**
	 * SHA-512 of the UTF-8 text as lower-case hex.
	 */
	public String encrypt512(String text) {
		return DigestUtils.sha512Hex(text);
	}

	/**
	 * The AES key and the HMAC key: the two halves of the SHA-512 of the key text.
	 */
	private byte[][] getKeys() {
		byte[] hash = DigestUtils.sha512(mKey);
		// The 64 bytes of SHA-512 split into a 32-byte AES-256 key and a 32-byte HMAC key.
		return new byte[][] { Arrays.copyOfRange(hash, 0, 32), Arrays.copyOfRange(hash, 32, 64) };
	}

	private static byte[] getIV(byte[] macKey, byte[] plain) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(macKey, "HmacSHA256"));
		// HMAC-SHA256 gives 32 bytes; the first 16, one AES block, are the CTR IV.
		return Arrays.copyOf(mac.doFinal(plain), IV_SIZE);
	}

	private static Cipher getCipher(int mode, byte[] aesKey, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
