package com.gallarel.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.gallarel.Data.QueryGenerator;
import com.gallarel.common.XMatrix;

/**
 * Reads the column security markup of a SQL statement, as used by DataSecurity:
 * <pre>
 *   [n[column]]  or [n:c[column]]    mask the column with pattern n (digits), mask character c
 *   [E[column]]  or [E:key[column]]  encrypt the column, with the named key
 *   [D[column]]  or [D:key[column]]  decrypt the column, with the named key
 * </pre>
 * e.g. "select [2[user_code]], user_name, [D[user_pwd]] from mtx_user". E and D may be lower case.
 * getValidQuery leaves the column text in place of each markup. The column text may carry a
 * table prefix and an alias ("a.user_code as code"); the name in the info rows is its last word
 * without the prefix ("code"), the label the result set gives that column.
 * The is* checks report markup of each kind whether or not the feature is switched on, so that
 * the markup is always removed; the info rows are null when the feature is off (masking:
 * XMatrix.SVR_USEMASKING, encryption and decryption: XMatrix.EXT_USEDBSECURITY).
 */
public class QueryUtil {

	/**
	 * Group 1 is the kind (digits or E/D), group 2 the optional argument after ':', group 3 the
	 * column text. Neither may contain brackets. "[3:#[a.user_code as code]]" gives "3", "#" and
	 * "a.user_code as code".
	 */
	private static final Pattern MARKUP = Pattern.compile("\\[(\\d+|[EeDd])(?::([^\\[\\]]*))?\\[([^\\[\\]]+)\\]\\]");

	public static boolean isMaskingColumnQuery(String sql) {
		// 'M' stands for any markup whose kind is a number (getKind).
		return hasMarkup(sql, 'M');
	}

	public static boolean isEncryptColumnQuery(String sql) {
		return hasMarkup(sql, 'E');
	}

	public static boolean isDecryptColumnQuery(String sql) {
		return hasMarkup(sql, 'D');
	}

	/**
	 * Rows {column, key or null} of the [E[..]] markup; null when XMatrix.EXT_USEDBSECURITY is off.
	 */
	public static String[][] getEncryptColumnInfo(String sql) {
		return XMatrix.EXT_USEDBSECURITY ? getColumnInfo(sql, 'E') : null;
	}

	/**
	 * Rows {column, key or null} of the [D[..]] markup; null when XMatrix.EXT_USEDBSECURITY is off.
	 */
	public static String[][] getDecryptColumnInfo(String sql) {
		return XMatrix.EXT_USEDBSECURITY ? getColumnInfo(sql, 'D') : null;
	}

	/**
	 * Rows {column, pattern, mask character or null} of the [n[..]] markup; null when
	 * XMatrix.SVR_USEMASKING is off.
	 */
	public static String[][] getMaskingColumnInfo(String sql) {
		return XMatrix.SVR_USEMASKING ? getColumnInfo(sql, 'M') : null;
	}

	/**
	 * The statement with every markup replaced by its column text.
	 */
	public static String getValidQuery(String sql) {
		// Without '[' there is no markup, and the text, or null, is returned unchanged.
		if (sql == null || sql.indexOf('[') < 0) {
			return sql;
		}
		Matcher m = MARKUP.matcher(sql);
		StringBuffer sb = new StringBuffer(sql.length());
		while (m.find()) {
			// quoteReplacement keeps any $ or \ in the column text literal.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(3)));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The current date and time expression of the DBMS kind (QueryGenerator.getDateTimeNow).
	 */
	public static String getFunction_Sysdate(int dbKind) {
		return QueryGenerator.getDateTimeNow(dbKind);
	}

	/**
	 * kind: 'M' masking (a number), 'E' encrypt, 'D' decrypt.
	 */
	private static char getKind(String type) {
		// Lower-case e and d are accepted. The first character decides, so "12" is masking.
		char c = Character.toUpperCase(type.charAt(0));
		return Character.isDigit(c) ? 'M' : c;
	}

	private static boolean hasMarkup(String sql, char kind) {
		if (sql == null || sql.indexOf('[') < 0) {
			return false;
		}
		Matcher m = MARKUP.matcher(sql);
		while (m.find()) {
			if (getKind(m.group(1)) == kind) {
				return true;
			}
		}
		return false;
	}

	private static String[][] getColumnInfo(String sql, char kind) {
		List<String[]> rows = new ArrayList<String[]>();
		if (sql != null && sql.indexOf('[') >= 0) {
			Matcher m = MARKUP.matcher(sql);
			while (m.find()) {
				if (getKind(m.group(1)) != kind) {
					continue;
				}
				// A blank argument becomes null. "[2[user_code]]" gives the masking row
				// {"user_code", "2", null}.
				String arg = m.group(2) == null || m.group(2).trim().length() == 0 ? null : m.group(2).trim();
				if (kind == 'M') {
					rows.add(new String[] { getColumnName(m.group(3)), m.group(1), arg });
				} else {
					rows.add(new String[] { getColumnName(m.group(3)), arg });
				}
			}
		}
		// Without matching markup the result is an empty array, not null.
		return rows.toArray(new String[rows.size()][]);
	}

	/**
	 * The result-set label of a column text: its last word, without table prefix and quotes.
	 * "a.user_code" gives "user_code", "user_code as code" gives "code".
	 */
	private static String getColumnName(String column) {
		// "a.user_code as code" splits into three words; the last one, "code", is the name.
		String[] words = column.trim().split("\\s+");
		String name = words[words.length - 1];
		name = name.substring(name.lastIndexOf('.') + 1);
		// Quotes are dropped from a quoted name, so t."Name" gives Name.
		if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
			name = name.substring(1, name.length() - 1);
		}
		return name;
	}
}
