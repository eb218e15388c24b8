package com.gallarel.Data;

import com.google.gson.JsonElement;
import com.gallarel.common.Crypt;

import java.io.FileInputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class Utility {
	// ===========================================================================
	// 1. 날자/시간
	// ===========================================================================
	/**
	 * 날자 Format
	 */
	public static String getFormatDate(Date date, String fmt) {
		try {
			Date logDate = null;
			if (date != null) {
				logDate = date;
			} else {
				logDate = new Date();
			}

			if (IsNullOrEmpty(fmt)) {
				fmt = "yyyy-MM-dd HH:mm:ss";
			}
			SimpleDateFormat transFormat = new SimpleDateFormat(fmt);

			return transFormat.format(logDate);
		} catch (Exception ex) {
			return "";
		}

	}
	
	// 예) 날자 Text 를 지정한 출력형식으로 바꿔서 변환후 리턴한다.
	// --- textDate 날자 형식은 여러가지 형식이 에상이 되므로 아래의 여러가지 경우로 시도 해 본다.
	// --- outFmt 는 .net 형식과 동일한 것과 실제 Date Format 을 입력 할 경우가 사용이 가능하다.
	// .net format 형식.net 날자 형식
	// : { 0: f} yyyy년 M월 d일 E a HH:mm:ss
	// : { 0: g} yyyy-MM-dd a HH:mm
	// : { 0: m} M월 d일
	// : { 0: y} yyyy년 M월
	// : { 0: d} yyyy년 M월 d일
	// : { 0: t} a HH:mm:ss	
	public static String ConvertToDateTimeString(String textDate,	String outFmt) {
		try {
			if (IsNullOrEmpty(textDate) || IsNullOrEmpty(outFmt))
				return textDate;

			Date dt = null;

			outFmt = outFmt.trim();
			// -----------------------------------------
			// -- 입력 텍스트 길이에 따라 Date 로 변환
			// -----------------------------------------
			switch (textDate.length()) {
			case 6:
				dt = ConvertToDate(textDate, "yyyyMM");
				break;
			case 8:
				dt = ConvertToDate(textDate, "yyyyMMdd");
				break;
			case 10: {
				dt = ConvertToDate(textDate, "yyyy-MM-dd");
			}
				break;
			case 19:
				dt = ConvertToDate(textDate, "yyyy-MM-dd HH:mm:ss");
				break;
			case 23:
				dt = ConvertToDate(textDate, "yyyy-MM-dd HH:mm:ss.SSS");
				break;
			default:
				dt = ConvertToDate(textDate, "yyyy-MM-dd HH:mm:ss");
			}

			try {
				if (dt != null) {
					if (outFmt.equals("{0:f}"))
						return getFormatDate(dt, "yyyy년 M월 d일 E a HH:mm:ss");
					else if (outFmt.equals("{0:g}"))
						return getFormatDate(dt, "yyyy-MM-dd a HH:mm");
					else if (outFmt.equals("{0:m}"))
						return getFormatDate(dt, "M월 d일");
					else if (outFmt.equals("{0:y}"))
						return getFormatDate(dt, "yyyy년 M월");
					else if (outFmt.equals("{0:d}"))
						return getFormatDate(dt, "yyyy년 M월 d일");
					else if (outFmt.equals("{0:t}"))
						return getFormatDate(dt, "a HH:mm:ss");
					else if (outFmt.startsWith("{0:") && outFmt.endsWith("}")) {
						// Strips the "{0:" prefix and the "}" suffix. "{0:yyyy/MM}" becomes
						// "yyyy/MM".
						outFmt = outFmt.substring(3, outFmt.length() - 1);
						return getFormatDate(dt, outFmt);
					}
				}
			} catch (Exception ex2) {
			} // 시도첫번째 필터링

			char[] chars = null;
			StringBuffer dateText = new StringBuffer(20);

			// -- 입력값이 { 0: 으로 시작하면 제거
			// -- 형식텍스트값과 텍스출력형식값을 가져온다.
			if (outFmt.startsWith("{0:") && outFmt.endsWith("}")) {
				outFmt = outFmt.substring(3, outFmt.length() - 1);
			}

			// ------------------------------------------------------
			// -- 날자 값만을 별도로 추출한다.
			// ------------------------------------------------------
			chars = textDate.toCharArray();
			int len = chars.length;
			for (int i = 0; i < len; i++) {
				if (java.lang.Character.isDigit(chars[i]))
					dateText.append(chars[i]);
			}
			// ------- 출력형식값만을 추출해서 새로운 형식을 만든다.
			// ------- 날자형식 키값: "y'M'd'H'm's'S'f"
			int lenOfDateText = dateText.length();
			StringBuffer inputFmtText = new StringBuffer(20); // 입력 형식
			StringBuffer outPutFmtText = new StringBuffer(20); // 출력형식
			StringBuffer dateValueText = new StringBuffer(20); // 날자값만

			chars = outFmt.toCharArray();
			int idxOfDateText = 0;
			int len1 = chars.length;
			for (int i = 0; i < len1; i++) {
				// The loop stops once the digits run out, so pattern letters beyond the available
				// digits are dropped from both formats.
				if (idxOfDateText >= lenOfDateText)
					break;

				switch (chars[i]) {
				case 'y':
				case 'M':
				case 'd':
				case 'H':
				case 'm':
				case 's':
				case 'S':
					dateValueText
							.append(dateText.substring(idxOfDateText, idxOfDateText + 1));
					inputFmtText.append(chars[i]);
					outPutFmtText.append(chars[i]);
					idxOfDateText += 1;
					break;
				// 'f' is the .NET fraction letter. It is mapped to the Java milliseconds letter
				// 'S'.
				case 'f':
					dateValueText
							.append(dateText.substring(idxOfDateText, idxOfDateText + 1));
					inputFmtText.append("S");
					outPutFmtText.append("S");
					idxOfDateText += 1;
					break;
				// Characters that are not date letters go only to the output format. They act as
				// separators and consume no digits.
				default:
					outPutFmtText.append(chars[i]);
				}

			}
			// ----------------------------------------------
			// -- 변환대상의 실제 Date 값을 추출해서 Date 로 만들기
			// ----------------------------------------------
			if (dt == null) {
				dt = new SimpleDateFormat(inputFmtText.toString()).parse(dateValueText
						.toString());
			}

			if (dt != null)
				return new SimpleDateFormat(outPutFmtText.toString().trim()).format(dt);

			// Unparseable input is returned unchanged, never null.
			return textDate;
		} catch (Exception ex) {
			return textDate;
		}

	}
	/**
	 * String 을 Date 로 변환
	 */
	public static Date ConvertToDate(String textDate, String fmt) {
		try {
			SimpleDateFormat transFormat = new SimpleDateFormat(fmt);
			return transFormat.parse(textDate);
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Object 를 Date 로 변환
	 */
	public static Date ToDate(Object value) {
		Date dt = null;
		try {
			if (value == null)
				return null;
			if (value instanceof Date)
				return (Date) value;

			// Each candidate parse is formatted back and compared with the input. SimpleDateFormat
			// is lenient by default, so without this check "2024-02-30" would roll over to March,
			// or a day-first text would be read as year-first. The order of tries decides
			// ambiguous inputs: for 8 digits, yyyyMMdd wins over ddMMyyyy.
			String dateText = value.toString();
			if (dateText.length() == 10) {
				dt = ConvertToDate(value.toString(), "yyyy-MM-dd");
				if (dt != null && dateText.equals(ToFormatString(dt, "yyyy-MM-dd")))
					return dt;

				dt = ConvertToDate(value.toString(), "yyyy/MM/dd");
				if (dt != null && dateText.equals(ToFormatString(dt, "yyyy/MM/dd")))
					return dt;

				dt = ConvertToDate(value.toString(), "yyyy.MM.dd");
				if (dt != null && dateText.equals(ToFormatString(dt, "yyyy.MM.dd")))
					return dt;

				dt = ConvertToDate(value.toString(), "dd/MM/yyyy");
				if (dt != null && dateText.equals(ToFormatString(dt, "dd/MM/yyyy")))
					return dt;

				return null;
			} else if (dateText.length() == 8) {
                dt = ConvertToDate(value.toString(), "yyyyMMdd");
                if (dt != null && dateText.equals(ToFormatString(dt, "yyyyMMdd")))
                	return dt;
                
				dt = ConvertToDate(value.toString(), "ddMMyyyy");
				if (dt != null && dateText.equals(ToFormatString(dt, "ddMMyyyy")))
					return dt;
                
                return null;
			} else if (dateText.length() == 6) {				
				// For six digits, yyMMdd is tried before ddMMyy and yyyyMM, so the first pattern
				// that survives the round-trip wins.
				dt = ConvertToDate(value.toString(), "yyMMdd");
                if (dt != null && dateText.equals(ToFormatString(dt, "yyMMdd")))
                	return dt;

				dt = ConvertToDate(value.toString(), "ddMMyy");
				if (dt != null && dateText.equals(ToFormatString(dt, "ddMMyy")))
					return dt;

				dt = ConvertToDate(value.toString(), "yyyyMM");
                if (dt != null && dateText.equals(ToFormatString(dt, "yyyyMM")))
                	return dt;

                return null;
			} else if (dateText.length() == 7) {
				dt = ConvertToDate(value.toString(), "yyyy-MM");
				if (dt != null && dateText.equals(ToFormatString(dt, "yyyy-MM")))
					return dt;

				return null;
			} else {

				dt = ConvertToDate(value.toString(), "yyyy-MM-dd HH:mm:ss");
				if (dt != null
						&& dateText.equals(ToFormatString(dt, "yyyy-MM-dd HH:mm:ss")))
					return dt;

				dt = ConvertToDate(value.toString(), "yyyy-MM-dd HH:mm:ss.SSS");
				if (dt != null
						&& dateText.equals(ToFormatString(dt, "yyyy-MM-dd HH:mm:ss.SSS")))
					return dt;

				return null;

			}
		} catch (Exception ex) {
			return null;
		}
	}

	// ===========================================================================
	// 2. 기타...
	// ===========================================================================

	/**
	 * 고유 번호 만들기
	 */
	public static String getUniqueKey(String head) {
		// The UUID loses its dashes and is upper-cased, so the key is head followed by 32 hex
		// characters.
		UUID uniqueKey = UUID.randomUUID();
		return head + uniqueKey.toString().replace("-", "").toUpperCase();
	}

	/**
	 * 명령 텍스트의 Hash 값 생성
	 */
	public static String getCommandHash(String cmd) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(cmd.getBytes());
			byte[] byteData = md.digest();

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Each byte is lifted into the range 0x100–0x1FF before converting to hex, and the
				// leading "1" is then dropped. This keeps a leading zero: 0x0A becomes "10a" and
				// then "0a", so every byte gives exactly two characters.
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			md = null;
			String hash = sb.toString();

			return "MD" + hash.toUpperCase();

		} catch (NoSuchAlgorithmException e) {
			// This fallback runs only if MD5 is unavailable. The "HX" prefix keeps these keys
			// distinct from the "MD" keys, but they come from a 32-bit value and are not collision
			// resistant.
			int hash = cmd.hashCode() + cmd.length();
			return "HX" + Integer.toHexString(hash).toUpperCase();

		}
	}
	/**
	 * 파일 Hash 구하기
	 */
	public static String getFileHash(String path) {
		FileInputStream fis = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			fis = new FileInputStream(path);

			byte[] dataBytes = new byte[1024];

			int nread = 0;
			// The digest is updated with only the bytes actually read, since the last block is
			// usually shorter than 1024.
			while ((nread = fis.read(dataBytes)) != -1) {
				md.update(dataBytes, 0, nread);
			}

			byte[] mdbytes = md.digest();

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < mdbytes.length; i++) {
				sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16)
						.substring(1));
			}
			md = null;
			return sb.toString();

		} catch (Exception ex) {
			return null;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
				}
				fis = null;
			}
		}

	}
	/**
	 * SQL Hash 값
	 */
	public static String getHashSQLValue(String connCode, String sql) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(connCode);
		char[] arrayText = sql.toCharArray();
		int len = arrayText.length;
		boolean startQuot = false;
		boolean startQuot2 = false;
		boolean startLineComment = false;
		boolean startMultiLineComment = false;

		for (int i = 0; i < len; i++) {

			if (startLineComment) {
				switch (arrayText[i]) {
				// The newline that ends a line comment is consumed here, so it never reaches the
				// whitespace branch.
				case '\n':
				case '\r':
					startLineComment = false;
				default:
				}
			} else if (startMultiLineComment) {
				switch (arrayText[i]) {
				case '*':
					// Only the '*' clears the flag. The following '/' is then handled by the
					// normal branch on the next pass.
					if ((i + 1) < len) {
						if (arrayText[i + 1] == '/') {
							startMultiLineComment = false;
						}
					}
				default:
				}

			} else {
				switch (arrayText[i]) {
				case '\r':
				case '\n':
				case '\t':
				case ' ':
					if (startQuot || startQuot2)
						buffer.append(arrayText[i]);
					break;
				case '\'':
					// A single quote toggles string mode only when no double-quoted string is
					// open, so "it's" inside double quotes stays literal.
					if (!startQuot2) {
						startQuot = !startQuot;
					} else {
						buffer.append(arrayText[i]);
					}
					break;
				case '"':
					if (!startQuot) {
						startQuot2 = !startQuot2;
					} else {
						buffer.append(arrayText[i]);
					}
					break;
				case '-':
					if (startQuot || startQuot2) {
						buffer.append(arrayText[i]);
					} else if ((i + 1) < len) {
						// On the first '-' of "--", the comment flag is set, and the second '-' is
						// consumed by the comment branch.
						if (arrayText[i + 1] == '-') {
							startLineComment = true;
						} else {
							buffer.append(arrayText[i]);
						}

					} else {
						buffer.append(arrayText[i]);
					}
					break;
				case '/':
					if ((startQuot || startQuot2 || startLineComment)) {
						buffer.append(arrayText[i]);
					} else {
						if ((i + 1) < len) {
							if (arrayText[i + 1] == '*') {
								startMultiLineComment = true;
							} else {
								buffer.append(arrayText[i]);
							}

						} else {
							buffer.append(arrayText[i]);
						}
					}
					break;
				default:
					buffer.append(startQuot || startQuot2 ? "" + arrayText[i] : ("" + arrayText[i]).toLowerCase());
				}
			}
		}
		return buffer.toString();
	}
	/**
	 * Null 이거나 "" 값 인지 확인한다.
	 * 
	 * @return true:null 이거나 "" 값임, false:non-null 이거나 ""값이 아님
	 */
	public static boolean IsNullOrEmpty(String val) {
		if (val == null)
			return true;
		else if ("".equals(val))
			return true;
		else if (val.length() == 0)
			return true;
		else
			return false;
	}

	/**
	 * Null 이거나 "" 값 인지 확인한다.
	 * 
	 * @return true:null 이거나 "" 값임, false:non-null 이거나 ""값이 아님
	 */
	public static boolean IsNullOrEmpty(String val, boolean trim) {
		if (val == null || "".equals(val))
			return true;
		else if (trim) {
			if (val.trim().length() == 0)
				return true;
		}
		return false;
	}

	/**
	 * Null 이거나 "" 값 인지 확인한다.
	 * 
	 * @return true:null 이거나 "" 값임, false:non-null 이거나 ""값이 아님
	 */
	public static boolean IsNullOrEmpty(Object val) {
		if (val == null)
			return true;
		else {
			// The object is tested through its string form. Any object whose toString returns ""
			// counts as empty.
			String text = "" + val;
			if ("".equals(text))
				return true;
			else if (text.length() == 0)
				return true;
		}
		return false;
	}
	/**
	 * Null 이거나 "" 값 인지 확인한다.
	 * 
	 * @return true:null 이거나 "" 값임, false:non-null 이거나 ""값이 아님
	 */
	public static boolean IsNullOrEmpty(Object val, boolean trim) {
		if (val == null)
			return true;
		else if ("".equals(val))
			return true;
		else {
			if (trim) {
				if (("" + val).trim().length() == 0)
					return true;
			}
		}
		return false;
	}
	/**
	 * 두개의 String 비교
	 */
	public static boolean StringEquals(String first, String second) {
		// Two nulls compare as equal. A null never equals a non-null string.
		if (first != null && second != null) {
			return first.equals(second);
		} else if (first != null && second == null) {
			return false;
		} else if (first == null && second != null) {
			return false;
		} else {
			// 둘의 값이 null 이면
			return true;
		}
	}
	/**
	 * 두개의 String 비교
	 * 
	 * @param ignoreCase 대소문제 비교 여부 
	 */
	public static boolean StringEquals(String first, String second, boolean ignoreCase) {
		if (ignoreCase) {
			String textA = (first != null ? first.toLowerCase() : null);
			String textB = (second != null ? second.toLowerCase() : null);
			return StringEquals(textA, textB);
		} else {
			return StringEquals(first, second);
		}
	}
	/**
	 * 문자열 값을 바꿈
	 */
	public static String ReplaceAll(String data, String before, String after) {
		if (data == null)
			return data;

		int idx = 0;
		int lenBefore = before.length();
		int lenAfter = after.length();
		String result = data;

		while ((idx = result.indexOf(before, idx)) >= 0) {
			result = result.substring(0, idx) + after
					+ result.substring(idx + lenBefore);
			// The search resumes after the inserted text, so a replacement that contains the
			// search text is not matched again. Replacing "a" with "aa" in "a" gives "aa".
			idx = idx + lenAfter;
		}

		return result;
	}
	/**
	 * 텍스트를 랜더링가능한 HTML 텍스트로 변환한다.
	 */
	public static String ToHtmlText(String text) {
		if (IsNullOrEmpty(text))
			return text;

		int len = text.length();
		char c = ' ';
		char n = ' ';
		StringBuffer sbText = new StringBuffer();
		for (int pos = 0; pos < len; pos++) {
			c = text.charAt(pos);

			if ((pos + 1) < len) {
				n = text.charAt(pos + 1);
			}

			switch (c) {
			case '<':
				sbText.append("&lt;");
				break;
			case '>':
				sbText.append("&gt;");
				break;
			case '&':
				sbText.append("&amp;");
				break;
			case ' ':
				sbText.append("&nbsp;");
				break;
			case '\t':
				sbText.append("&nbsp;&nbsp;&nbsp;&nbsp;");
				break;
			// For CRLF input, the '\r' emits nothing when it is followed by '\n', so a CRLF pair
			// yields a single <br>.
			case '\r':
				if (n != '\n')
					sbText.append("<br>");
				break;
			case '\n':
				sbText.append("<br>");
				break;
			default:
				sbText.append(c);
			}
		}

		return sbText.toString();
	}
	/**
	 * 암호화 텍스트를 생성한다.
	 */
	public static String getEncrypt(String text) {
		return new Crypt().getEncrypt(text);
	}
	/**
	 * 복호화 텍스트를 생성한다.
	 */
	public static String getDecrypt(String text) {
		return new Crypt().getDecrypt(text);
	}
	/**
	 * 문자열 값을 바꿈
	 * 
	 * @param ignoreCase 대소문자를 가리지 않음
	 */
	public static String ReplaceAll(String data, String before, String after,
			boolean ignoreCase) {
		if (data == null)
			return data;

		int idx = 0;
		// The length comes from the original search text. Lower-casing it does not change the
		// length for most characters, and substring offsets rely on that.
		int lenBefore = before.length();
		int lenAfter = after.length();
		String result = data;
		String findData = data;

		if (ignoreCase) {
			before = before.toLowerCase();
			findData = findData.toLowerCase();
		}

		while ((idx = findData.indexOf(before, idx)) >= 0) {
			result = result.substring(0, idx) + after
					+ result.substring(idx + lenBefore);
			// Offsets shift after each replacement, so the search copy is rebuilt from the new
			// result.
			if (ignoreCase)
				findData = result.toLowerCase();
			else
				findData = result;
			idx = idx + lenAfter;
		}

		return result;
	}
	/**
	 * 값을 Boolean 값으로 반환한다.
	 * 
	 * @param val 변환대상값 ["1", "-1", "y", true] 값이면 true 이다.
	 * @return true ["1", "-1", "y", true] 값과 일치하는 경우
	 */
	@Deprecated
	public static boolean ConvertToBoolean(Object val) {
		if (val == null)
			return false;
		try {
			if (val instanceof Boolean) {
				return ((Boolean) val).booleanValue();

			} else if (val instanceof Number) {
				// Numbers go through intValue, so 0.5 counts as false. Strings are true only for
				// "1", "-1", "y" or "true", ignoring case.
				return ((Number) val).intValue() != 0;
			} else {
				String sVal = "" + val;
				sVal = sVal.toLowerCase();
				if (sVal.equals("1") || sVal.equals("-1") || sVal.equals("y")
						|| sVal.toLowerCase().equals("true"))
					return true;
				else
					return false;
			}
		} catch (Exception ex) {
			return false;
		}
	}
	/**
	 * 값을 Boolean 값으로 반환한다.
	 * 
	 * @param val 변환대상값 ["1", "-1", "y", true] 값이면 true 이다.
	 * @return true ["1", "-1", "y", true] 값과 일치하는 경우
	 */
	public static boolean ToBoolean(Object val) {
		return ToBoolean(val, false);
	}
	/**
	 * 값을 Boolean 값으로 반환한다.
	 * 
	 * @param val           변환대상값 ["1", "-1", "y", true] 값이면 true 이다.
	 * @param defaultResult val 가 null 이거나 에러값일때 출력값
	 * @return true ["1", "-1", "y", true] 값과 일치하는 경우
	 */
	public static boolean ToBoolean(Object val, boolean defaultResult) {
		if (val == null)
			return defaultResult;
		try {
			if (val instanceof Boolean) {
				return ((Boolean) val).booleanValue();

			} else if (val instanceof Number) {
				// Numbers go through intValue, so 0.5 is false. Only a null value or a thrown
				// exception yields defaultResult. An unrecognised string is simply false.
				return ((Number) val).intValue() != 0;
			} else {
				String sVal = "" + val;
				sVal = sVal.toLowerCase();
				if (sVal.equals("1") || sVal.equals("-1") || sVal.equals("y")
						|| sVal.toLowerCase().equals("true"))
					return true;
				else
					return false;
			}
		} catch (Exception ex) {
			return defaultResult;
		}
	}
	/**
	 * 값을 String 값으로 반환한다.
	 * 
	 * @param val 변환대상값
	 * @param defaultValue 변환값이 에러이거나 null 인값일때 리턴값
	 */
	public static String ConvertToString(Object val, String defaultValue) {
		if (val == null)
			return defaultValue;
		try {
			if (IsNumericType(val))
				return getNumberToString((Number) val);
			else
				return val.toString();
		} catch (Exception ex) {
			return defaultValue;
		}
	}
	/**
	 * 값을 String 값으로 반환한다.
	 * 
	 * @param val 변환대상값
	 * @param defaultValue 변환값이 에러이거나 null 인값일때 리턴값
	 */
	public static String ToString(Object val, String defaultValue) {
		if (val == null)
			return defaultValue;
		try {
			// An object whose string form is empty also yields defaultValue.
			if (IsNullOrEmpty(val))
				return defaultValue;

			if (IsNumericType(val))
				return getNumberToString((Number) val);

			else
				return val.toString();
		} catch (Exception ex) {
			return defaultValue;
		}
	}
	/**
	 * 문자열의 숫자인지 여부
	 * 
	 * @param text 검사대상 문자열
	 * @return [ true | false ]
	 */
	public static boolean IsNumericString(String text) {
		return text.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * 문자열로 출력 한다.
	 */
	public static String getNumberToString(Number number) {
		if (number instanceof BigDecimal) {
			BigDecimal bd = (BigDecimal) number;
			return bd.toString();
		} else if ((number instanceof Integer) || (number instanceof Long)) {
			// Grouping is turned off, so 1234567 prints as "1234567". The default locale still
			// decides the digit symbols.
			NumberFormat staticNumberFmt = NumberFormat.getInstance();
			staticNumberFmt.setGroupingUsed(false);
			return staticNumberFmt.format(number.longValue());
		} else if (number instanceof Short || number instanceof Byte) {
			NumberFormat staticNumberFmt = NumberFormat.getInstance();
			staticNumberFmt.setGroupingUsed(false);
			return staticNumberFmt.format(number.intValue());
		} else {

			// ------------------------------------------
			// -- 기본값은 Double 형식으로 값을 변환해서 반환한다.
			// ------------------------------------------
			NumberFormat staticNumberFmt = NumberFormat.getInstance();
			staticNumberFmt.setGroupingUsed(false);
			// Fractions are kept up to 15 digits, so a double does not fall back to the default of
			// 3 digits.
			staticNumberFmt.setMaximumFractionDigits(15);
			return staticNumberFmt.format(number.doubleValue());
		}
	}
	/**
	 * Number 데이터타입의 값인지 확인
	 * 
	 * @param value 체크대상
	 */
	public static boolean IsNumericType(Object value) {
		if (value == null)
			return false;

		if (value instanceof BigDecimal)
			return true;
		else if (value instanceof Double)
			return true;
		else if (value instanceof Integer)
			return true;
		else if (value instanceof Long)
			return true;
		else if (value instanceof Number)
			return true;
		else if (value instanceof String)
			return false;
		else
			return false;

	}

	/**
	 * 값을 Integer 로 변환한다. 변환 오류시 반환값 0
	 * 
	 * @param val 변환 대상값
	 */
	public static int ConvertToInteger(Object val) {
		return ConvertToInteger(val, 0);
	}

	/**
	 * 값을 Integer 로 변환한다. 변환 오류시 기본값을 반환한다.
	 * 
	 * @param value 변환 대상값
	 * @param defaultValue 변환 오류시 기본값
	 */
	public static int ConvertToInteger(Object value, int defaultValue) {
		if (value == null)
			return defaultValue;
		else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).intValue();
		} else if (value instanceof Double) {
			return ((Double) value).intValue();
		} else if (value instanceof Integer) {
			return ((Integer) value).intValue();
		} else if (value instanceof Number) {
			return ((Number) value).intValue();
		} else if (value instanceof String) {
			try {
				// Strings are parsed as double and then truncated, so "3.9" gives 3. Values
				// outside the int range saturate at Integer.MAX_VALUE or Integer.MIN_VALUE.
				Double dValue = Double.parseDouble("" + value);
				return dValue.intValue();
			} catch (Exception ex) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}

	/**
	 * 값을 Integer 로 변환한다. 변환 오류시 기본값을 반환한다.
	 * 
	 * @param value 변환 대상값
	 * @param defaultValue 변환 오류시 기본값
	 */
	public static int ToInteger(Object value, int defaultValue) {
		if (value == null)
			return defaultValue;

		if (value instanceof Integer)
			return ((Integer) value).intValue();
		else if (value instanceof Double)
			return ((Double) value).intValue();
		else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).intValue();
		} else if (value instanceof Number) {
			return ((Number) value).intValue();
		} else if (value instanceof String) {
			try {
				if (IsNullOrEmpty(value))
					return defaultValue;

				Double dValue = Double.parseDouble("" + value);
				return dValue.intValue();
			} catch (Exception ex) {
				return defaultValue;
			}
		} else {
			return defaultValue;
		}
	}
    /**
     * 값을 Long 로 변환한다. 변환 오류시 기본값을 반환한다.
     * 
     *@param value 변환 대상값
     *@param defaultValue 변환 오류시 기본값
     */
	public static long ToLong(Object value, long defaultValue) {
		if (value == null) return defaultValue;
		
        if (value instanceof Long) return ((Long)value).longValue();
        else if (value instanceof Double) return ((Double)value).longValue();
        else if (value instanceof Integer) return ((Integer)value).longValue();
        else if (value instanceof BigDecimal) {
        	return ((BigDecimal)value).longValue();
        } else if (value instanceof Number) {
        	return ((Number)value).longValue();
        }else if (value instanceof String) {
        	try {
        		if(IsNullOrEmpty(value)) return defaultValue;
        		// Unlike the integer conversion, this uses Long.parseLong, so "3.9" returns the
        		// default.
        		return Long.parseLong("" + value);
        	} catch (Exception ex) {
        		return defaultValue;
        	}
        }else {
        	return defaultValue;
        }
	}
	/**
	 * JSON 객체에서 값을 정수값으로 추출해서 반환한다.
	 * 
	 * @param jEle gson 객체
	 * @param defaultValue 에러 또는 null 값에 대한 기본값
	 */
	public static int JsonToInteger(JsonElement jEle, int defaultValue) {
		if (jEle == null || jEle.isJsonNull())
			return defaultValue;
		try {
			return jEle.getAsInt();
		} catch (Exception ex) {
			return defaultValue;
		}
	}
	/**
	 * JSON 객체에서 값을 String 값으로 추출해서 반환한다.
	 * 
	 * @param ele gson 객체
	 * @param defaultValue 에러 또는 null 값에 대한 기본값
	 */
	public static String JsonToString(JsonElement ele, String defaultValue) {
		if (ele == null || ele.isJsonNull())
			return defaultValue;

		try {
			return ele.getAsString();
		} catch (Exception ex) {
			return defaultValue;
		}
	}
	/**
	 * JSON 객체에서 값을 Double 값으로 추출해서 반환한다.
	 * 
	 * @param ele gson 객체
	 * @param defaultValue 에러 또는 null 값에 대한 기본값
	 */
	public static double JsonToDouble(JsonElement ele, double defaultValue) {
		if (ele == null || ele.isJsonNull())
			return defaultValue;
		try {
			return ele.getAsDouble();
		} catch (Exception ex) {
			return defaultValue;
		}
	}
	/**
	 * JSON 객체에서 값을 Boolean 값으로 추출해서 반환한다.
	 * 
	 * @param ele gson 객체
	 * @param defaultValue 에러 또는 null 값에 대한 기본값
	 */
	public static boolean JsonToBoolean(JsonElement ele, boolean defaultValue) {
		if (ele == null || ele.isJsonNull())
			return defaultValue;
		try {
			return ele.getAsBoolean();
		} catch (Exception ex) {
			return defaultValue;
		}
	}
	/**
	 * 값을 Double 로 변환한다.
	 * 
	 * @param val 변환 대상값
	 */
	@Deprecated
	public static double ConvertToDouble(Object val) {
		return ConvertToDouble(val, Double.NaN);
	}
	/**
	 * 값을 Double 로 변환한다.
	 * 
	 * @param value 변환 대상값
	 * @param defaultValue 변환 오류시 기본값
	 */
	@Deprecated
	public static double ConvertToDouble(Object value, double defaultValue) {
		return ConvertToDouble(value, defaultValue, true);
	}
	/**
	 * 값을 Double 로 변환한다.
	 * 
	 * @param value 변환 대상값
	 * @param defaultValue 변환 오류시 기본값
	 * @param parseString 문자열일때 double 값으로 전환여부
	 */
	@Deprecated
	public static double ConvertToDouble(Object value, double defaultValue,
			boolean parseString) {
		if (value == null)
			return defaultValue;
		else if (value instanceof Double) {
			return ((Double) value).doubleValue();
		} else if (value instanceof Integer) {
			return ((Integer) value).doubleValue();
		} else if (value instanceof BigDecimal) {
			return ((BigDecimal) value).doubleValue();
		} else if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else if (value instanceof String) {
			if (parseString) {
				try {
					// A blank string, including one that is only spaces, yields the default rather
					// than a parse error.
					if (IsNullOrEmpty("" + value, true))
						return defaultValue;
					return Double.parseDouble("" + value);
				} catch (Exception ex) {
					return defaultValue;
				}
			} else {
				return defaultValue;
			}

		} else {
			return defaultValue;
		}
	}
	/**
	 * 값을 Double 로 변환한다.
	 * 
	 * @param value 변환 대상값
	 * @param defaultValue 변환 오류시 기본값
	 */
	public static double ToDouble(Object value, double defaultValue) {
		double retValue = defaultValue;

		if (value == null) return defaultValue;

		if (value instanceof Double) {
			retValue = ((Double) value).doubleValue();
		} else if (value instanceof Long) {
			retValue = ((Long) value).doubleValue();
		}  else if (value instanceof Integer) {
			retValue = ((Integer) value).doubleValue();
		} else if (value instanceof BigDecimal) {
			retValue = ((BigDecimal) value).doubleValue();
		} else if (value instanceof Number) {
			retValue = ((Number) value).doubleValue();
		} else if (value instanceof String) {
			try {
				if (IsNullOrEmpty(value))
					return defaultValue;

				retValue = Double.parseDouble(("" + value));
			}catch (Exception ex) {
				retValue = defaultValue;
			}
		} else {
			retValue = defaultValue;
		}

		// NaN and infinite values, whether passed in directly or parsed from "NaN" or "Infinity",
		// are replaced by the default.
		if (Double.isNaN(retValue) || Double.isInfinite(retValue)) {
			return defaultValue;
		}
		return retValue;
	}

	/**
	 * 텍스트의 특수문자를 XML Escape 문자열로 변환한다
	 * 
	 * @param text 변환대상 텍스트
	 */
	public static String getXmlEscape(String text) {
		if (text == null) return "";
		StringBuffer buffer = new StringBuffer();
		char c;
		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);

			switch (c) {
			case '&':
				buffer.append("&amp;");
				break;
			case '"':
				buffer.append("&quot;");
				break;
			case '\'':
				buffer.append("&apos;");
				break;
			case '<':
				buffer.append("&lt;");
				break;
			case '>':
				buffer.append("&gt;");
				break;
			default:
				buffer.append(c);
			}
		}

		return buffer.toString();
	}
	/**
	 * XML 속성값에 들어갈 텍스트의 특수문자를 Escape 문자열로 변환한다
	 * @param text XML Attribute Text
	 */
	public static String getXmlEscapeAttribute(String text) {
		if (text == null) return "";
		
		StringBuffer buffer = new StringBuffer();
		char c;
		for (int i = 0; i < text.length(); i++) {
			c = text.charAt(i);

			switch (c) {
			case '&':
				buffer.append("&amp;");
				break;
			case '"':
				buffer.append("&quot;");
				break;
			// Newlines are written as CRLF character references so the line break survives
			// attribute-value normalisation. A '\r' is dropped, so CRLF input does not double.
			case '\n':
				buffer.append("&#xD;&#xA;");
				break;
			case '\r':
				break; // ignore
			case '\'':
				buffer.append("&apos;");
				break;
			case '<':
				buffer.append("&lt;");
				break;
			case '>':
				buffer.append("&gt;");
				break;
			default:
				buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Date 값을 지정된 format 형식으로 변환해서 반환한다.
	 * 
	 * @param value 변환대상값
	 * @param fmt .Net format 형식
	 */
	public static String ToFormatString(Date value, String fmt) {
		return getFormatDate(value, fmt);
	}
	/**
	 * 정수로 변환 후 format 값을 .Net format 형식으로 변환한다.
	 * 
	 * @param value 변환대상값
	 * @param fmt .Net format 형식
	 */
	public static String ToFormatString(int value, String fmt) {
		return ToFormatString(value * 1.0, fmt);
	}
	/**
	 * float 으로 변환 후 format 값을 .Net format 형식으로 변환한다.
	 * 
	 * @param value 변환대상값
	 * @param fmt .Net format 형식
	 */
	public static String ToFormatString(float value, String fmt) {
		return ToFormatString(value * 1.0, fmt);
	}
	/**
	 * long 으로 변환 후 format 값을 .Net format 형식으로 변환한다.
	 * 
	 * @param value 변환대상값
	 * @param fmt .Net format 형식
	 */
	public static String ToFormatString(long value, String fmt) {
		return ToFormatString(value * 1.0, fmt);
	}
	/**
	 * Object 값을 지정된 format 형식으로 변환해서 반환한다.
	 * 
	 * @param value 변환대상값
	 * @param fmt .Net format 형식
	 */
	public static String ToFormatString(Object value, String fmt) {
		// ConvertToDouble defaults to NaN here, so an unconvertible object is formatted as NaN
		// rather than 0.
		return ToFormatString(ConvertToDouble(value), fmt);
	}
	/**
	 * Double(실수) 값을 지정된 format 형식으로 변환해서 반환한다.
	 * 
	 * @param value 변환대상값
	 * @param fmt .Net format 형식
	 */
	public static String ToFormatString(double value, String fmt) {
		try {
			if (fmt == null)
				return getNumberToString(value);

			StringBuffer buffer = new StringBuffer();
			// ---------------------------------------------------
			// -- 입력한 Format 값이 전체 변환한 Format 인 경우가 존재한다.
			String head = "";
			String tail = "";
			// A format may wrap the pattern in text, as in .NET composite formats. For "합계
			// {0:N2}원", head is "합계 ", fmt is "N2" and tail is "원". The value 1234.5 then prints
			// as "합계 1,234.50원".
			if (fmt.indexOf("{0:") >= 0) {				
				head = fmt.substring(0, fmt.indexOf("{0:"));
				fmt = fmt.substring(fmt.indexOf("{0:") + 3);
				
				if (fmt.indexOf("}") > 0) {
					tail = fmt.substring(fmt.indexOf("}") + 1);
                    fmt = fmt.substring(0, fmt.indexOf("}"));
                }
			}

			// N, P and C take a digit count after the letter. "N2" becomes "#,##0.00" and "N0"
			// becomes "#,##0" with no decimal point. A count that does not parse falls back to
			// plain output.
			if (fmt.startsWith("N")) {
				String tmp = fmt.substring(1);
				try {
					int len = Integer.parseInt(tmp.trim());
					buffer.append("#,##0");

					if(len > 0) buffer.append(".");					
					for (int i = 0; i < len; i++) buffer.append("0");
					
				} catch (Exception ex) {
					// --- 오류 발생시 모든 데이터의 소숫점을 출력한다.
					return getNumberToString(value);
				}

			} else if (fmt.startsWith("P")) {
				String tmp = fmt.substring(1);
				try {
					int len = Integer.parseInt(tmp.trim());
					buffer.append("#,##0");
					if(len > 0) buffer.append(".");
					for (int i = 0; i < len; i++) buffer.append("0");
					// In a DecimalFormat pattern, "%" multiplies the value by 100, so 0.125 with
					// "P1" prints "12.5%".
					buffer.append("%");

				} catch (Exception ex) {
					// --- 오류 발생시 모든 데이터의 소숫점을 출력한다.
					return getNumberToString(value);
				}

			} else if (fmt.startsWith("E")) {
				String tmp = fmt.substring(1);
				try {
					// "E2" becomes "0.00E00", so 12345 prints as "1.23E04".
					int len = Integer.parseInt(tmp.trim());
					buffer.append("0");
					if(len > 0) buffer.append(".");
					int i;
					for (i = 0; i < len; i++) buffer.append("0");
					buffer.append("E");
					for (i = 0; i < len; i++) buffer.append("0");
					
				} catch (Exception ex) {
					// A bad exponent count leaves the buffer empty, so the plain number output
					// below is used instead.
					buffer.delete(0, buffer.length());
				}

			} else if (fmt.startsWith("C")) {
				String tmp = fmt.substring(1);
				try {
					int len = Integer.parseInt(tmp.trim());
					buffer.append("#,##0");
					if(len > 0) buffer.append(".");
					for (int i = 0; i < len; i++) buffer.append("0");
					
				} catch (Exception ex) {
					// --- 오류 발생시 모든 데이터의 소숫점을 출력한다.
					return getNumberToString(value);
				}

			} else if (fmt.startsWith("#")) {
				buffer.append(fmt);

			} else if (fmt.startsWith("@")) {
				// For "@" formats, the '@', '_' and space characters are removed and the rest is
				// used as a DecimalFormat pattern.
				fmt = ReplaceAll(fmt, "@", "");
				fmt = ReplaceAll(fmt, "_", "");
				fmt = ReplaceAll(fmt, " ", "");
				buffer.append(fmt);
			}

			// An empty buffer means no known format letter matched.
			if (buffer.length() > 0) {
				String newFmt = buffer.toString();
				DecimalFormat myFormatter = new DecimalFormat(newFmt);
				return head + myFormatter.format(value) + tail;
			} else {
				return getNumberToString(value);
			}

		} catch (Exception ex) {
			LogManager.WriteLog("Utility.ToFormatString(" + fmt + ")", ex);
			// --- 오류 발생시 모든 데이터의 소숫점을 출력한다.
			return getNumberToString(value);
		}
	}

}
