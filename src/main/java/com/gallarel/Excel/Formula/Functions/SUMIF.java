/*
 * Spreadsheet SUMIF sums the cells of a value range whose matching cells in a criteria range meet
 * a criterion, and uses the criteria range itself when no value range is given. A numeric
 * criterion matches numeric cells by equality. A text criterion is parsed into a comparison
 * operator or a star pattern, and each cell is then compared as a number or as a string. Patterns
 * with inner stars go to StringMatchParsor, whose tokens drive its Match method. Evalute casts the
 * arguments to FormulaRangeArea without checking, so Validate must have accepted them first.
 */
package com.gallarel.Excel.Formula.Functions;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.Formula.FormulaRangeArea;
import com.gallarel.Excel.Formula.FunctionContext;
import com.gallarel.Excel.Formula.IFunction;
import com.gallarel.Excel.Formula.ReferenceException;
import com.gallarel.Excel.Formula.enFunctionArgumentType;

import java.util.Vector;

public class SUMIF implements IFunction {

	@Override
	public Object Evalute(Object[] params, FunctionContext context)
			throws ReferenceException {
		// Cells are paired by index, so the value range must hold at least as many cells as the
		// criteria range.
		Object[] conditions = ((FormulaRangeArea) params[0]).getRangeValues();
		Object[] values = null;

		String condition = "";
		String operator = "";
		String conditionText = "";
		StringMatchParsor starParsor = null;
		double conditionValue = 0;
		double dVal = 0;
		double result = 0;

		if (params.length >= 3) {
			values = ((FormulaRangeArea) params[2]).getRangeValues();
		} else {
			values = conditions;
		}

		// A numeric criterion such as 5 sums only the cells that COUNT.IsNumberValue accepts and
		// that equal 5.
		if (Utility.IsNumericType(params[1])) {
			conditionValue = Utility.ToDouble(params[1], 0.0);

			int len = conditions.length;
			for (int i = 0; i < len; i++) {
				if(COUNT.IsNumberValue(conditions[i])){
					dVal = Utility.ToDouble(conditions[i], 0.0);
					if (conditionValue == dVal) {
						result += Utility.ToDouble(values[i], 0.0);
					}
				}
			}

			return result;
		}

		condition = Utility.ToString(params[1], " ");
		conditionText = condition;

		// Two-character operators are tested before their one-character prefixes, so ">=10" yields
		// ">=" with text "10" instead of ">" with "=10".
		if (condition.startsWith(">=")) {
			operator = ">=";
			conditionText = condition.substring(2, condition.length());
		} else if (condition.startsWith(">")) {
			operator = ">";
			conditionText = condition.substring(1, condition.length());
		} else if (condition.startsWith("<=")) {
			operator = "<=";
			conditionText = condition.substring(2, condition.length());
		} else if (condition.startsWith("<>")) {
			operator = "<>";
			conditionText = condition.substring(2, condition.length());
		} else if (condition.startsWith("<")) {
			operator = "<";
			conditionText = condition.substring(1, condition.length());
		} else if (condition.startsWith("=")) {
			operator = "=";
			conditionText = condition.substring(1, condition.length());
		} else if (condition.startsWith("*")) {
			if (condition.indexOf("*", 1) >= 0) {
				starParsor = new StringMatchParsor(condition);
				operator = "**";
			} else {
				operator = "*?";
				conditionText = condition.substring(1, condition.length());
			}
		} else if (condition.endsWith("*")) {
			if (condition.indexOf("*") < condition.length() - 1) {
				starParsor = new StringMatchParsor(condition);
				operator = "**";
			} else {
				operator = "?*";
				conditionText = condition.substring(0, condition.length() - 1);
			}
		} else if (condition.indexOf("*") > 0) {
			starParsor = new StringMatchParsor(condition);
			operator = "**";
		}

		// Only numeric criterion text enables numeric comparison; otherwise NaN sends every cell
		// to string comparison, so ">10" gives 10 while "=abc" gives NaN.
		if (Utility.IsNumericString(conditionText)) {
			conditionValue = Utility.ToDouble(conditionText, 0.0);
		} else {
			conditionValue = Double.NaN;
		}

		int len = conditions.length;
		for (int i = 0; i < len; i++) {
			if (!Double.isNaN(conditionValue)) {
				// NaN is the fallback here, so a cell that does not convert takes the string path.
				dVal = Utility.ToDouble(conditions[i], Double.NaN);
			} else {
				dVal = Double.NaN;
			}

			// Cells that convert to numbers are compared numerically; the rest fall through to
			// string comparison below, except under a numeric ordering criterion.
			if (!Double.isNaN(dVal)) {
				if (">".equals(operator)) {
					if (dVal > conditionValue) {
						result += Utility.ToDouble(values[i], 0.0);
					}
				} else if (">=".equals(operator)) {
					if (dVal >= conditionValue) {
						result += Utility.ToDouble(values[i], 0.0);
					}
				} else if ("<".equals(operator)) {
					if (dVal < conditionValue) {
						result += Utility.ToDouble(values[i], 0.0);
					}
				} else if ("<=".equals(operator)) {
					if (dVal <= conditionValue) {
						result += Utility.ToDouble(values[i], 0.0);
					}
				} else if ("=".equals(operator)) {
					if (dVal == conditionValue) {
						result += Utility.ToDouble(values[i], 0.0);
					}
				} else if ("<>".equals(operator)) {
					if (dVal != conditionValue) {
						result += Utility.ToDouble(values[i], 0.0);
					}
				} else if ("*?".equals(operator) || "?*".equals(operator)
						|| "**".equals(operator)
						|| !Utility.IsNullOrEmpty(operator)) {
					// Under a wildcard operator numeric cells are skipped, so "*5" never matches a
					// cell holding the number 5.
					continue;
				} else if (dVal == conditionValue) {
					// With no operator, criterion text such as "5" matches numeric cells by
					// equality.
					result += Utility.ToDouble(values[i], 0.0);
				}

				continue;
			}

			// A numeric ordering criterion never matches a blank or text cell.
			if (!Double.isNaN(conditionValue) && (">".equals(operator) || ">=".equals(operator)
					|| "<".equals(operator) || "<=".equals(operator))) {
				continue;
			}

			// String comparison uses the trimmed cell text and compareTo, so it is case-sensitive
			// and ordered by character code: "b" sorts after "a", but "B" sorts before "a".
			String sVal = Utility.ToString(conditions[i], "").trim();

			if (">".equals(operator)) {
				if (sVal.compareTo(conditionText) > 0) {
					result += Utility.ToDouble(values[i], 0.0);
				}
			} else if (">=".equals(operator)) {
				if (sVal.compareTo(conditionText) >= 0) {
					result += Utility.ToDouble(values[i], 0.0);
				}
			} else if ("<".equals(operator)) {
				if (sVal.compareTo(conditionText) < 0) {
					result += Utility.ToDouble(values[i], 0.0);
				}
			} else if ("<=".equals(operator)) {
				if (sVal.compareTo(conditionText) <= 0) {
					result += Utility.ToDouble(values[i], 0.0);
				}
			} else if ("=".equals(operator)) {
				if (sVal.compareTo(conditionText) == 0) {
					result += Utility.ToDouble(values[i], 0.0);
				}
			} else if ("<>".equals(operator)) {
				if (sVal.compareTo(conditionText) != 0) {
					result += Utility.ToDouble(values[i], 0.0);
				}
			} else if ("*?".equals(operator)) {
				if (sVal.endsWith(conditionText)) {
					result += Utility.ToDouble(values[i], 0.0);
				}
			} else if ("?*".equals(operator)) {
				if (sVal.startsWith(conditionText)) {
					result += Utility.ToDouble(values[i], 0.0);
				}
			} else if ("**".equals(operator)) {
				if (starParsor.Match(sVal)) {
					result += Utility.ToDouble(values[i], 0.0);
				}
			} else if (Utility.IsNullOrEmpty(operator)) {
				if (sVal.equals(conditionText)) {
					result += Utility.ToDouble(values[i], 0.0);
				}
			}
		}

		return result;
	}

	@Override
	public String getName() {
		return "SUMIF";
	}

	@Override
	public boolean Validate(Object[] params) {
		if (params == null || params.length < 2) {
			return false;
		} else {
			if (params.length >= 2) {
				if (!(params[0] instanceof FormulaRangeArea)) {
					return false;
				}
			}

			if (params.length >= 3) {
				if (!(params[2] instanceof FormulaRangeArea)) {
					return false;
				}
			}

			return true;
		}
	}

	@Override
	public enFunctionArgumentType getArgumentType(int idx) {
		switch (idx) {
		case 0:
			return enFunctionArgumentType.Address;
		case 1:
			return enFunctionArgumentType.String;
		case 2:
			return enFunctionArgumentType.Address;
		default:
			return enFunctionArgumentType.None;
		}
	}

	/**
	 * Splits a pattern into literal tokens and "*" tokens; a "?" is also turned into a "*" token.
	 */
	public static class StringMatchParsor {
		private Vector<String> mTokens = new Vector<String>();

		public StringMatchParsor(String text) {
			char c, c2;
			StringBuffer sbText = new StringBuffer();
			for (int pos = 0; pos < text.length(); pos++) {
				c = text.charAt(pos);
				switch (c) {
				case '*':
				case '?':
					if (sbText.length() > 0) {
						mTokens.add(sbText.toString());
						sbText.delete(0, sbText.length());
					}

					mTokens.add("*");
					break;
				// A tilde before "*" or "?" is kept with it inside a literal token, so "ab~*c"
				// gives the tokens "ab~*" and "c"; a tilde anywhere else is an ordinary character.
				case '~':
					if (pos < text.length() - 1) {
						c2 = text.charAt(pos + 1);
						if (c2 == '*' || c2 == '?') {
							sbText.append(c);
							sbText.append(c2);
							mTokens.add(sbText.toString());
							sbText.delete(0, sbText.length());

							pos++;
							continue;
						}
					}

					sbText.append(c);
					break;
				default:
					sbText.append(c);
					break;
				}
			}

			// The trailing literal is flushed after the loop, so "a*b?c" yields "a", "*", "b",
			// "*", "c".
			if (sbText.length() > 0) {
				mTokens.add(sbText.toString());
			}
		}

		/**
		 * Matches greedily left to right: a leading literal must be a prefix, later literals are
		 * found by first occurrence, and the final literal by last occurrence.
		 */
		public boolean Match(String text) {
			String temp = text;
			int len = mTokens.size();
			for (int i = 0; i < len; i++) {
				// Star tokens fall through every branch and consume nothing; the next literal's
				// search skips whatever they cover.
				if (i == 0 && !"*".equals(mTokens.get(i))) {
					if (temp.startsWith(mTokens.get(i))) {
						temp = temp.substring(temp.indexOf(mTokens.get(i))
								+ mTokens.get(i).length(), temp.length());
					} else {
						return false;
					}
				} else if (!"*".equals(mTokens.get(i))) {
					if ("?".equals(mTokens.get(i))) {
						temp = temp.substring(1, temp.length());
					} else {
						if (temp.indexOf(mTokens.get(i)) >= 0) {
							// Only the last literal uses lastIndexOf, so "a*c" against "acbc"
							// consumes up to the final "c" and matches, whereas indexOf would
							// leave "bc" behind.
							temp = temp.substring(
									(i == len - 1 ? temp.lastIndexOf(mTokens.get(i))
											: temp.indexOf(mTokens.get(i)))
											+ mTokens.get(i).length(),
									temp.length());
						} else {
							return false;
						}
					}
				}
			}

			// Leftover text is allowed only when the pattern ends in a star, so "a*" matches "abc"
			// but "a*b" rejects "abbc", which leaves "c".
			if (temp.length() == 0)
				return true;

			String lastToken = mTokens.get(mTokens.size() - 1);
			if ("*".equals(lastToken)) {
				return true;
			}

			return false;
		}
	}

}
