package com.gallarel.util;

import com.gallarel.Data.Utility;

/**
 * Value helpers of the column security (DataSecurity): empty check and data masking.
 */
public class Util {

	/**
	 * True for null or "" (Utility.IsNullOrEmpty).
	 */
	public static boolean isEmpty(String value) {
		return Utility.IsNullOrEmpty(value);
	}

	/**
	 * Masks a value with the pattern of a [n[column]] markup: the first n characters stay, every
	 * later character becomes maskChar ("*" when empty). "admin" with pattern "2" gives "ad***". A
	 * pattern that is not a number counts as 0, so the whole value is masked.
	 */
	public static String replacePatternToMasking(String value, String pattern, String maskChar) {
		if (value == null) {
			return null;
		}
		// A negative or non-numeric pattern keeps 0 characters, so the whole value is masked.
		int keep = Math.max(Utility.ToInteger(pattern, 0), 0);
		if (Utility.IsNullOrEmpty(maskChar)) {
			maskChar = "*";
		}
		// Code points are counted, so a surrogate pair counts as one character and is never split.
		int length = value.codePointCount(0, value.length());
		if (keep >= length) {
			return value;
		}
		StringBuilder sb = new StringBuilder(value.substring(0, value.offsetByCodePoints(0, keep)));
		for (int i = keep; i < length; i++) {
			// The mask string is repeated once per masked character, so a two-character mask
			// doubles the length of the masked part.
			sb.append(maskChar);
		}
		return sb.toString();
	}
}
