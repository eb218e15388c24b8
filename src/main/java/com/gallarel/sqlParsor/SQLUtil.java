/*
 * Provides static helpers for SQL text: stripping comments, collecting colon-prefixed bind names,
 * and writing values into the text in place of those names. The two-argument bindQueryParam calls
 * getParameters to find the names in the query. It binds only names with a :VS_ or :VN_ prefix,
 * each through the four-argument overload. That overload rewrites each occurrence of one key,
 * applying surrounding '%' wildcards and an '@' marker that drops the key's whole line when the
 * value is empty.
 */
package com.gallarel.sqlParsor;

import com.gallarel.Data.Utility;
import com.gallarel.Data.enums;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.collection.KeyValueItem;

public class SQLUtil {
	public static String removeQueryComment(String query) {
		try {
			StringBuffer result = new StringBuffer(query.length());
			query = query.trim();
			char[] arrQuery = query.toCharArray();
			boolean startCommet = false, startQuot = false, beforeLineComment = false;
			for (int idx = 0; idx < arrQuery.length; idx++) {
				// At the end of the array the lookahead falls back to a space, so indexing never
				// runs past the last character.
				char nextChar1 = (idx < arrQuery.length - 1) ? arrQuery[idx + 1] : ' ', // Check
																						// next
																						// char
						nextChar2 = (idx < arrQuery.length - 2) ? arrQuery[idx + 2] : ' '; // Check
																							// next-next
																							// char
				switch (arrQuery[idx]) {
				case '\n':
				case '\r':
					// A line break ends only a -- comment, not a block comment, and the break
					// itself is kept even inside either kind.
					if (startCommet && beforeLineComment) // -- to \n is comment
						startCommet = false;
					result.append(arrQuery[idx]);
					break;
				case '\'':
					// Quotes inside a comment are dropped and do not flip the quote state.
					if (!startCommet) { // Quotation start or end
						startQuot = !startQuot;
						result.append(arrQuery[idx]);
					}
					break;
				case '*':
					if (!startCommet) // Multiple operator
						result.append(arrQuery[idx]);
					if (startCommet && !beforeLineComment && nextChar1 == '/') { // Multi
																					// line
																					// comment
																					// end
						startCommet = false;
						// Skips the '/' of the closing pair, so neither character reaches the
						// output.
						idx++;
					}
					break;
				case '-':
					if (!startCommet) { // Minus operator
						// Inside a quoted literal, "--" is ordinary text, not a comment start.
						if (startQuot) {
							result.append(arrQuery[idx]);
							break;
						}
						if (nextChar1 == '-') { // One line comment start
							startCommet = true;
							beforeLineComment = true;
							idx++;
						} else {
							result.append(arrQuery[idx]);
						}
					}
					break;
				case '/':
					if (!startCommet) { // Divide operator
						if (startQuot) {
							result.append(arrQuery[idx]);
							break;
						}

						if (nextChar1 == '*') { // Multi line comment start
												// (except pragma of
												// oracle)
							if (nextChar2 == '+') { // Pragma of oracle start
								result.append(arrQuery[idx]);
								break;
							} else {
								startCommet = true;
								beforeLineComment = false;
								idx++;
							}
						} else {
							result.append(arrQuery[idx]);
						}
					}
					break;
				default:
					if (!startCommet) { // Normal operator
						result.append(arrQuery[idx]);
					}
					break;
				}
			}
			return result.toString().trim();
		} catch (Exception ex) {
			// On any failure the input is returned as far as it was trimmed, not stripped.
			return query;
		}
	}

	public static KeyValueCollection getParameters(String sql) {
		KeyValueCollection result = new KeyValueCollection();
		try {
			if (Utility.IsNullOrEmpty(sql)) {
				return result;
			}

			// --blank out :: casts, which also ends a name before them (":VS_X::date")
			String text = sql.replace("::", "  ");

			char[] arrChars = text.toCharArray();
			boolean bStartSingleQuot = false; // "'"에 의해 둘러 쌓여졌는 지 검사용
												// Flag
			boolean bStartDoubleQuot = false; // """에 의해 둘러 쌓여졌는 지 검사용 Flag
			boolean bStartFlag = false; // :변수 시작 여부 Flag
			text = "";
			int len = arrChars.length;
			for (int i = 0; i < len; i++) {
				char c = arrChars[i];
				switch (c) {
				case ':':
					if (bStartSingleQuot || bStartDoubleQuot) {
						// Colons inside single or double quotes never start a name.
						continue;
					} else {
						// Back-to-back names such as ":A:B" are split: ":A" is added before ":B"
						// starts.
						if (bStartFlag && text.length() > 0) {// 기존에 ":xxx"로
																// 시작하는 문자열이
																// 있는 경우 추가
							result.Add(text);
						}

						text = ":";
						bStartFlag = true;
					}
					break;
				case '\'':
					bStartSingleQuot = !bStartSingleQuot;
					break;
				case '"':
					bStartDoubleQuot = !bStartDoubleQuot;
					break;
				default:
					if (bStartFlag) {
						if (isVariableChar(c)) {// 변수명으로 사용할 수 있는 문자인경우
							text += c;
						} else if (text.length() > 0) {// 아닌경우
							// Any character rejected by isVariableChar ends the name, e.g. "=:ID)"
							// adds ":ID".
							result.Add(text);
							text = "";
							bStartFlag = false;
						} else {
							text = "";
							bStartFlag = false;
						}
					}
					break;
				}
			}
			// A name that runs to the end of the text is added only if it has at least one
			// character after the colon.
			if (Utility.IsNullOrEmpty(text) == false && text.startsWith(":") && text.length() >= 2) {
				result.Add(text);
			}

			// Sorting
			result.Descending();

			return result;
		} catch (Exception e) {
			return result;
		}
	}

	/**
	 * Accepts letters, digits, '.', '_' and '$', so ":T.COL_$1" is collected as one name.
	 */
	private static boolean isVariableChar(char ch) {
		if (ch == '.') {
			return true;
		}

		if (ch == '_') {
			return true;
		}

		if (ch == '$') {
			return true;
		}

		return Character.isLetterOrDigit(ch);
	}

	public static String bindQueryParam(String Query, KeyValueCollection paramList) {
		String result = Query;
		KeyValueCollection newParameters = SQLUtil.getParameters(result);
		int len = newParameters.Count();
		for (int i = 0; i < len; i++) {
			KeyValueItem kvItem = newParameters.get(i);
			String temp = kvItem.Key.toUpperCase().trim();
			String pValue = "";
			// The value is looked up first by the key with its colon, then without it.
			if (paramList.ContainsKey(kvItem.Key)) {
				pValue = paramList.get(kvItem.Key).Value;
			} else if (paramList.ContainsKey(kvItem.Key.substring(1))) {
				pValue = paramList.get(kvItem.Key.substring(1)).Value;
			}

			// VS_
			if (temp.startsWith(":VS_")) {
				result = bindQueryParam(result, kvItem.Key, pValue, enums.enQueryParamType.String);

			} else if (temp.startsWith(":VN_")) {// VN_
				result = bindQueryParam(result, kvItem.Key, pValue, enums.enQueryParamType.Numeric);
			}
		}

		return result;
	}

	/**
	 * Scans for every occurrence of key and rebuilds the text around it; type selects numeric or
	 * quoted-string output, and a null value is treated as empty.
	 */
	public static String bindQueryParam(String Query, String key, String pvalue, int type) {
		String resultSQL = Query;

		int iPos = 0;
		if (pvalue == null) {
			pvalue = "";
		}
		String value = pvalue;
		String processBeforeText = resultSQL;

		boolean bIsLineDelete = false, bNextIsPercent = false, bPreIsPercent = false;

		while (iPos < resultSQL.length()) {
			value = pvalue;
			// The search resumes from the end of the last substitution, so an inserted value that
			// contains the key is not rescanned.
			iPos = resultSQL.indexOf(key, iPos);
			if (iPos < 0) {
				break;
			}

			processBeforeText = resultSQL;
			bIsLineDelete = false;
			bNextIsPercent = false;
			bPreIsPercent = false;

			try {
				if (iPos > 0) {
					// A '%' directly before the key is a wildcard; an '@' before that, or directly
					// before the key, marks the line for deletion.
					bPreIsPercent = "%".equals(resultSQL.substring(iPos - 1, iPos));
					if (bPreIsPercent) {
						if (iPos > 1) {
							bIsLineDelete = "@".equals(resultSQL.substring(iPos - 2, iPos - 1));
						}

					} else {
						bIsLineDelete = "@".equals(resultSQL.substring(iPos - 1, iPos));
					}
				} else {
					bIsLineDelete = false;
				}

				if (resultSQL.length() > (iPos + key.length())
						&& "%".equals(resultSQL.substring(iPos + key.length(), iPos + key.length() + 1))) {
					bNextIsPercent = true;
				}
			} catch (Exception e) {
			}

			int preShiftIdx = 0, nxtShiftIdx = 0;

			if (bPreIsPercent) {
				preShiftIdx += 1;
			}
			if (bIsLineDelete) {
				preShiftIdx += 1;
			}

			if (bNextIsPercent) {
				nxtShiftIdx += 1;
			}

			// The markers are cut out with the key, e.g. "@%:VS_A%" with value x becomes '%x%' and
			// the '@' disappears.
			String beforeText = resultSQL.substring(0, iPos - preShiftIdx);
			String afterText = resultSQL.substring(iPos + key.length() + nxtShiftIdx);

			if (Utility.IsNullOrEmpty(value) || value.equals("''")) {
				if (bIsLineDelete) // @를 이용하여 해당 라인을 생성하지 않게 한다.
				{
					// Find before linefeed
					int idx = Math.max(beforeText.lastIndexOf("\n"), beforeText.lastIndexOf("\r"));

					// Removes from the last line break before the key to the next one after it,
					// keeping that following break, so the line is dropped along with its
					// preceding break.
					if (idx >= 0) {
						beforeText = beforeText.substring(0, idx);
						iPos = idx;
					} else {
						beforeText = "";
					}

					// Find after linefeed
					idx = -1;
					int nIDX = afterText.indexOf("\n", 0);
					int rIDX = afterText.indexOf("\r", 0);

					if (nIDX >= 0) {
						idx = nIDX;
					}

					if (rIDX >= 0) {
						if (idx >= 0) {
							idx = Math.min(idx, rIDX);
						} else {
							idx = rIDX;
						}
					}

					if (idx >= 0) {
						afterText = afterText.substring(idx);
					} else {
						afterText = "";
					}

					resultSQL = beforeText + afterText;

				}

				// ''를 양쪽에 붙혀서 처리한다.
				else if (value.equals("''")) {
					// A value of '' yields '', '%', '%%' or similar, with the wildcards placed
					// inside the quotes.
					value = "'";
					if (bPreIsPercent) {
						value += "%";
					}

					if (bNextIsPercent) {
						value += "%";
					}

					value += "'";

					resultSQL = beforeText + value +

							afterText;
				}

				// String, Numeric으로 처리한다.
				else if (type == enums.enQueryParamType.Numeric) {
					// An empty numeric value inserts nothing, leaving only the surrounding text.
					resultSQL = beforeText + value + afterText;
				}

				// 기본은 문자열로 처리한다.
				else {
					if (bPreIsPercent) {
						value = "%" + value;
					}

					if (bNextIsPercent) {
						value = value + "%";
					}

					resultSQL = beforeText + "'"

							+ value + "'" + afterText;
				}
			}
			// 값이 들어온 경우
			// String, Numeric으로 처리한다.
			else {
				if (type == enums.enQueryParamType.Numeric) {
					// Plain numbers or comma-separated lists such as "1, 2.5" are inserted bare;
					// anything else, e.g. abc, becomes 'abc' with embedded quotes doubled.
					if (!value.matches("\\s*[-+]?(\\d+(\\.\\d*)?|\\.\\d+)\\s*(,\\s*[-+]?(\\d+(\\.\\d*)?|\\.\\d+)\\s*)*")) {
						value = "'" + value.replace("'", "''") + "'";
					}
					resultSQL = beforeText + value + afterText;
				}
				// 기본은 문자열로 처리한다.
				else {

					// ''가 들어와있으면 ''을 처리하자
					value = value.replaceAll("'", "''");

					if (bPreIsPercent) {

						value = "%" + value;

					}

					if (bNextIsPercent) {
						value = value + "%";
					}

					resultSQL = beforeText + "'"

							+ value + "'" + afterText;
				}
			}

			iPos = resultSQL.length() - afterText.length();

			// Stops the loop when a pass leaves the text unchanged.
			if (processBeforeText.equals(resultSQL)) {
				break;
			}

		}

		return resultSQL;
	}
}
