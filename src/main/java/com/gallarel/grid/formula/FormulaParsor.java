/*
 * Translates a spreadsheet-style grid formula into script source text that calls helpers through a
 * Context object. parse runs removeComments and then convertOrAnd over the whole text. It then
 * splits the result into tokens character by character and routes each token through pushStack,
 * which rewrites registered function names, [column] references and :VS_/:VN_ parameter
 * references, before the tokens are joined back in order. A static registry built by getFunctions
 * is shared by all instances, and the flags hasReturn and isJavaScript, set while tokens are
 * pushed, decide how a lone '=' is rendered and whether the result is wrapped in a return
 * statement.
 */
package com.gallarel.grid.formula;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Excel.GridColumn;
import com.gallarel.collection.KeyValueCollection;
import com.gallarel.script.IDisposable;

import java.util.Iterator;
import java.util.Stack;

/**
 * An instance keeps its parameter and column collections and its two flags across parse calls;
 * nothing in parse resets hasReturn or isJavaScript, so once a formula containing return, var or a
 * standalone brace is parsed, later formulas on the same instance are rendered the same way.
 */
public class FormulaParsor implements IDisposable {

	/**
	 * Holds the text produced by the most recent parse call, the same string parse returns.
	 */
	public String ParsedFormula = "";
	/**
	 * Prefix put before every registered function target and before the getFieldValue/getFieldText
	 * accessors, so the generated script reaches them through an object of this name.
	 */
	private final static String ContextString = "Context";
	/**
	 * Parameter values looked up by the exact VS_/VN_ token text; when null, every parameter
	 * resolves to an empty string.
	 */
	private KeyValueCollection mParams;
	/**
	 * Grid columns keyed by name; a bracketed token is rewritten only when its inner name is found
	 * here.
	 */
	private KeyValueCollection mColumns;
	/**
	 * Set when a bare return token is pushed; it stops parse from wrapping the output in its own
	 * return statement.
	 */
	private boolean hasReturn = false;
	/**
	 * Set by a return, var, { or } token; when true a lone '=' stays an assignment instead of
	 * becoming '=='.
	 */
	private boolean isJavaScript = false;

	public FormulaParsor(KeyValueCollection params, KeyValueCollection columns) {
		mParams = params;
		mColumns = columns;
	}

	/**
	 * Builds the output by appending characters to cmd and flushing cmd as a token whenever a
	 * separator is reached; the quote flags keep separators inside string literals as part of the
	 * current token. Beside the token stack, a stack of function frames tracks the innermost
	 * registered function call and which argument is being read, so pushStack can decide how a
	 * column reference inside it is rendered. Example: with Qty a numeric column, ToNumber([Qty])
	 * becomes return Context.UTIL_FN.ToNumber(Context.getFieldValue("Qty")); with a leading space.
	 */
	public String parse(String Formula) {
		LogManager.Debug("FormulaParsor.parse Start - Formula: " + Formula);
		// Comments are stripped before the AND/OR/CASE rewrite so that commas or parentheses
		// inside a comment cannot be taken as call syntax by convertOrAnd.
		Formula = removeComments(Formula);
		Formula = convertOrAnd(Formula);
		char[] arrChar = Formula.toCharArray();
		boolean startSingleQuot = false;
		boolean startDoubleQuot = false;
		String cmd = "";
		char before = ' ';
		char after = ' ';

		Stack<String> stacks = new Stack<String>();
		String tmp = "";

		Stack<FunctionDefine> stackFunctions = new Stack<FunctionDefine>();
		// Called for its side effect: pushStack reads the static registry directly, so it must
		// exist before the first token is pushed, including after Dispose has cleared it.
		getFunctions();
		final int len = arrChar.length;

		for (int i = 0; i < len; i++) {
			final char c = arrChar[i];

			if (i > 0)
				before = arrChar[i - 1];
			else
				before = ' ';

			if (i + 1 < len)
				after = arrChar[i + 1];
			else
				after = ' ';

			switch (c) {
			case '^':
			case '*':
			case '%':
			case '/':
			case '-':
			case '+':
			case '>':
			case '<':
			case ';':
			case ':':
			case ',':
			case '!':
			case '&':
			case '|':
				// Operators and punctuation end the current token and become tokens of their own,
				// unless they sit inside a quoted literal.
				if (startSingleQuot || startDoubleQuot) {
					cmd += c;
				} else {
					pushStack(stackFunctions, stacks, cmd);
					pushStack(stackFunctions, stacks, c + "");
					// The comma is counted only after the preceding argument was pushed, so that
					// argument was judged with the old index and the next one is judged with the
					// advanced index.
					if (c == ',' && !stackFunctions.isEmpty()) {
						FunctionDefine func = stackFunctions.peek();
						if (func != null) {
							func.IncreamentArgumentsIndex();
						}
					}
					cmd = "";
				}
				break;

			case '\'': // #39
				// A closing quote flushes the literal text, which still begins with its opening
				// quote, and then pushes the closing quote as a separate token; an opening quote
				// only counts when the other kind is not already open, so ' inside "..." stays
				// plain text.
				if (startSingleQuot) {
					startSingleQuot = false;
					pushStack(stackFunctions, stacks, cmd);
					pushStack(stackFunctions, stacks, c + "");
					cmd = "";
				} else {
					if (!startDoubleQuot)
						startSingleQuot = true;
					cmd += c;
				}
				break;
			case '"': // #34
				if (startDoubleQuot) {
					startDoubleQuot = false;
					pushStack(stackFunctions, stacks, cmd);
					pushStack(stackFunctions, stacks, c + "");
					cmd = "";
				} else {
					if (!startSingleQuot)
						startDoubleQuot = true;
					cmd += c;
				}
				break;

			// Each ')' outside quotes pops the innermost function frame when one exists, ending
			// argument tracking for that call.
			case ')':
				if (startSingleQuot || startDoubleQuot) {
					cmd += c;
				} else {
					pushStack(stackFunctions, stacks, cmd);
					pushStack(stackFunctions, stacks, c + "");
					cmd = "";
					if (!stackFunctions.isEmpty())
						stackFunctions.pop();

				}
				break;

			case '(':
				if (startSingleQuot || startDoubleQuot) {
					cmd += c;
				} else {
					// When the previous token is '.', the parenthesis is kept in cmd with the
					// member name being collected (obj.method( yields the token method( ), so that
					// name is never looked up in the function registry; otherwise the word before
					// '(' is flushed first, which is how a name such as Left gets its function
					// frame.
					if (!stacks.isEmpty() && stacks.peek().equals(".")) {
						cmd += c;
					} else {
						pushStack(stackFunctions, stacks, cmd);
						pushStack(stackFunctions, stacks, c + "");
						cmd = "";
					}
				}
				break;
			case '.':
				if (startSingleQuot || startDoubleQuot) {
					cmd += c;
				} else {
					// If the last pushed token is numeric, the dot stays in cmd instead of
					// becoming a '.' token, so a following '(' is not handled as a member call.
					if (!stacks.empty()) {
						tmp = stacks.peek();
						if (Utility.IsNumericString(tmp)) {
							cmd += ".";
							break;
						}
					}
					pushStack(stackFunctions, stacks, cmd);
					pushStack(stackFunctions, stacks, c + "");
					cmd = "";
				}
				break;

			// Equals signs are classified by their neighbours. After !, > or < the '=' is pushed
			// directly so joining gives !=, >= or <=. Runs of two or three are rebuilt: for a===b
			// the first '=' starts cmd, the second sees another '=' ahead and pushes '=' then
			// restarts cmd, and the third completes '=='. A lone '=' becomes the @=@ marker,
			// resolved after joining.
			case '=':
				if (startSingleQuot || startDoubleQuot) {
					cmd += c;
				} else {
					// !=, >=, <=
					if (before == '!' || before == '>' || before == '<') {
						pushStack(stackFunctions, stacks, cmd + "=");
						cmd = "";
						break;
					}

					// ==, ===
					if (after == '=') {
						pushStack(stackFunctions, stacks, cmd);
						cmd = "=";
						break;
					}

					// ==, ===
					if (before == '=') {
						cmd += "=";
						pushStack(stackFunctions, stacks, cmd);
						cmd = "";
						break;
					}

					pushStack(stackFunctions, stacks, cmd);
					pushStack(stackFunctions, stacks, "@=@");
					cmd = "";
				}
				break;

			// Whitespace and line breaks are pushed directly, not through pushStack, so they reach
			// the output unchanged and are never matched against functions or columns; they also
			// split tokens, so a column name containing a space is not seen as one [ ] token.
			case ' ':
			case '\t':
				if (startSingleQuot || startDoubleQuot) {
					cmd += c;
				} else {
					pushStack(stackFunctions, stacks, cmd);
					stacks.push(c + "");
					cmd = "";
				}
				break;

			case '\r':
			case '\n':
				if (startSingleQuot || startDoubleQuot) {
					cmd += c;
				} else {
					pushStack(stackFunctions, stacks, cmd);
					stacks.push(c + "");
					cmd = "";
				}
				break;

			// '[' needs no case of its own: it is collected like any character, and ']' closes the
			// token so a reference such as [Qty] reaches pushStack in one piece.
			case ']': // #93
				if (startSingleQuot || startDoubleQuot) {
					cmd += c;
				} else {
					cmd += c;
					pushStack(stackFunctions, stacks, cmd);
					cmd = "";
				}
				break;

			default:
				cmd += c;
			}
		}

		// Flushes text left after the last separator, such as a trailing name or number.
		if (cmd.length() > 0) {
			pushStack(stackFunctions, stacks, cmd);
		}

		StringBuffer buff = new StringBuffer();
		Iterator<String> itr = stacks.iterator();
		while (itr.hasNext()) {
			cmd = itr.next();
			buff.append(cmd);
		}

		// Tokens are joined in push order, since the Stack iterator runs from bottom to top.
		ParsedFormula = buff.toString();
		// Script-style formulas keep a lone '=' as assignment; plain formulas treat it as
		// comparison, and a pair of adjacent markers collapses to one '==' rather than four '='
		// signs.
		if (isJavaScript) {
			ParsedFormula = ParsedFormula.replaceAll("@=@", "=");
		} else {
			ParsedFormula = ParsedFormula.replaceAll("@=@@=@", "==");
			ParsedFormula = ParsedFormula.replaceAll("@=@", "==");
		}
		buff = null; itr = null;

		// A plain expression is turned into a statement, e.g. 1+2 becomes " return 1+2;"; text
		// that already contains its own return is left as it is.
		if (!hasReturn)
			ParsedFormula = " return " + ParsedFormula.trim() + ";";

		arrChar = null;

		LogManager.WriteLog("FormulaParsor.parse(RESULT)", ParsedFormula);
		return ParsedFormula;
	}

	public static String removeComments(String text) {
		if (text == null)
			return "";

		char[] arrChar = text.toCharArray();
		boolean startSingleQuot = false;
		boolean startDoubleQuot = false;
		boolean startLineComment = false;
		boolean startMultiLineComment = false;

		StringBuffer cmd = new StringBuffer(text.length());

		char before = ' ';
		char next = ' ';
		final int len = arrChar.length;

		for (int i = 0; i < len; i++) {
			final char c = arrChar[i];
			if (i > 0) {
				before = arrChar[i - 1];
			}

			if (i < len - 1) {
				next = arrChar[i + 1];
			}

			switch (c) {

			// A line break ends a // comment but is still copied, so line structure survives;
			// inside a block comment it is dropped.
			case '\r':
			case '\n':
				if (startMultiLineComment) {
					continue;
				} else if (startLineComment) {
					startLineComment = false;
					cmd.append(c);
				} else {
					cmd.append(c);
				}
				break;

			case '"': // #34
				if (startLineComment || startMultiLineComment) {
					continue;
				}

				if (startDoubleQuot) {
					startDoubleQuot = false;
				} else {
					if (!startSingleQuot) {
						startDoubleQuot = true;
					}
				}
				cmd.append(c);
				break;

			case '\'': // #39
				if (startLineComment || startMultiLineComment) {
					continue;
				}
				if (startSingleQuot) {
					startSingleQuot = false;
				} else {
					if (!startDoubleQuot) {
						startSingleQuot = true;
					}
				}
				cmd.append(c);
				break;

			case '*':
				if (startMultiLineComment || startLineComment) {
					continue;
				}
				if (before == '/' && !startSingleQuot && !startDoubleQuot) {
					startMultiLineComment = true;
				} else {
					cmd.append(c);
				}
				break;

			// A '/' that opens a comment is not copied, and its partner character is then consumed
			// by the comment state; inside a block comment, a '/' preceded by '*' closes it.
			case '/':
				if (startLineComment) {
					continue;
				}

				if (startMultiLineComment) {
					if (before == '*') {
						startMultiLineComment = false;
					}
					continue;
				}

				if (startSingleQuot || startDoubleQuot) {
					cmd.append(c);
				} else if (next == '/') {
					startLineComment = true;
				} else if (next == '*') {
					startMultiLineComment = true;
				} else {
					cmd.append(c);
				}
				break;
			default:
				if (startMultiLineComment || startLineComment) {
					continue;
				}
				cmd.append(c);
			}
		}

		return cmd.toString().trim();
	}

	/**
	 * Rewrites AND(x, y, ...) and OR(x, y, ...) into parenthesised && or || chains, and CASE(...)
	 * or SWITCH(...) into an if / else if / else chain of return statements, with keywords matched
	 * case-insensitively. While one of these calls is open its text goes to andOrBuffer instead of
	 * cmd, and indent counts parentheses so only the matching ')' ends it. Example: AND(a>1, b<2)
	 * becomes (a>1&& b<2).
	 */
	private String convertOrAnd(String text) {
		char[] arrChar = text.toCharArray();
		boolean startSingleQuot = false;
		boolean startDoubleQuot = false;
		boolean startAnd = false;
		boolean startOr = false;
		boolean startCase = false;
		int indent = 0;

		StringBuffer cmd = new StringBuffer(text.length());

		StringBuffer andOrBuffer = new StringBuffer();

		// temp is the text typed since the last operator, quote or parenthesis, whitespace
		// included; it is what gets compared with AND, OR, CASE and SWITCH, so the keyword must be
		// the only word since the last separator.
		String temp = "";
		String tempA = "";
		int len = arrChar.length;
		for (int i = 0; i < len; i++) {
			final char c = arrChar[i];

			switch (c) {

			case '\r':
			case '\n':
			case ' ':
			case '\t':
				if (!startAnd && !startOr && !startCase)
					cmd.append(c);
				else
					andOrBuffer.append(c);
				temp += c;
				break;
			case '+':
			case '-':
			case '*':
			case '/':
			case '%':
			case '.':
			case ':':
			case ';':
			case '<':
			case '>':
			case '=':
			case '^':
			case '&':
			case '|':
				temp = "";
				if (!startAnd && !startOr && !startCase)
					cmd.append(c);
				else
					andOrBuffer.append(c);
				break;
			case '"': // #34
				if (startDoubleQuot) {
					startDoubleQuot = false;
				} else {
					if (!startSingleQuot) {
						startDoubleQuot = true;
					}
				}
				if (!startAnd && !startOr && !startCase)
					cmd.append(c);
				else
					andOrBuffer.append(c);
				temp = "";
				break;

			case '\'': // #39
				if (startSingleQuot) {
					startSingleQuot = false;
				} else {
					if (!startDoubleQuot) {
						startSingleQuot = true;
					}
				}

				if (!startAnd && !startOr && !startCase)
					cmd.append(c);
				else
					andOrBuffer.append(c);
				temp = "";
				break;

			case '(':
				if (startDoubleQuot || startSingleQuot) {
					if (!startAnd && !startOr && !startCase)
						cmd.append(c);
					else
						andOrBuffer.append(c);
				} else {
					if (!startAnd && !startOr && !startCase) {
						if ("AND".equals(temp.trim().toUpperCase())) {
							startAnd = true;
							indent++;
							// Deleting temp.length() characters removes the keyword and the
							// whitespace before it that were already copied into cmd, e.g. x+ AND(
							// leaves x+( .
							cmd.delete(cmd.length() - temp.length(),
									cmd.length());
							cmd.append(c);
						} else if ("OR".equals(temp.trim().toUpperCase())) {
							startOr = true;
							indent++;
							cmd.delete(cmd.length() - temp.length(),
									cmd.length());
							cmd.append(c);
						} else if ("CASE".equals(temp.trim().toUpperCase())
								|| "SWITCH".equals(temp.trim().toUpperCase())) {
							// CASE and SWITCH drop their opening parenthesis, since the if chain
							// built at the closing ')' supplies its own structure.
							startCase = true;
							indent++;
							cmd.delete(cmd.length() - temp.length(),
									cmd.length());
						} else
							cmd.append(c);
					} else {
						// A nested parenthesis inside an open AND, OR or CASE is copied into the
						// buffer and raises indent, so its ')' does not end the outer call.
						indent++;
						andOrBuffer.append(c);
					}
				}
				temp = "";
				break;
			case ')':
				if (startDoubleQuot || startSingleQuot) {
					if (!startAnd && !startOr && !startCase)
						cmd.append(c);
					else
						andOrBuffer.append(c);
				} else {
					if (!startAnd && !startOr && !startCase)
						cmd.append(c);
					else {
						indent--;

						if (indent == 0) {
							tempA = andOrBuffer.toString();
							andOrBuffer.delete(0, andOrBuffer.length());
							// Parts split on the case marker alternate between condition and
							// result: index 0 opens with if(...), each odd index is a { return
							// ...; } block, an even middle index is else if(...), and a final even
							// index becomes the else block, while a final odd index leaves no
							// default. Example: CASE(x>1, 1, x>0, 2, 3) becomes if(x>1){return
							// 1;}else if(x>0){return 2;}else {return 3;}, with line breaks inside
							// the braces.
							if (startCase) {
								// alternating condition / result parts become an if-else chain
								String[] arrText = tempA
										.split("<@CASE@>");
								tempA = "";
								int idxLen = arrText.length;
								for (int idx = 0; idx < idxLen; idx++) {
									if (idx == 0) {
										tempA += "if(" + arrText[idx].trim()
												+ ")";
									} else if (idx == idxLen - 1) {
										if ((idx / 2) * 2 == idx)
											tempA += "else {\n return "
													+ arrText[idx].trim()
													+ ";\n}";
										else
											tempA += "{\n return "
													+ arrText[idx].trim()
													+ "; \n}";
									} else {
										if ((idx / 2) * 2 == idx)
											tempA += "else if("
													+ arrText[idx].trim() + ")";
										else
											tempA += "{\n return "
													+ arrText[idx].trim()
													+ "; \n}";
									}
								}
							}
							// Converting the buffer again rewrites AND, OR, CASE or SWITCH calls
							// nested inside this one. The return statements produced for CASE
							// later make parse set hasReturn and isJavaScript, so the chain is not
							// wrapped in a second return.
							temp = convertOrAnd(tempA);
							cmd.append(temp);
							// Only AND and OR get ')' back, matching the '(' they kept when they
							// started; clearing all three flags afterwards sends later characters
							// to cmd again.
							if (!startCase)
								cmd.append(c);
							startCase = startOr = startAnd = false;
						} else {
							andOrBuffer.append(c);
						}
					}
				}
				temp = "";
				break;
			case ',':
				temp = "";
				// Only commas at the top level of an open AND, OR or CASE become operators or the
				// case separator; commas at deeper levels or inside quotes are copied as they are.
				if (indent == 1 && !startDoubleQuot && !startSingleQuot) {
					if (startAnd)
						andOrBuffer.append("&&");
					else if (startOr)
						andOrBuffer.append("||");
					else if (startCase)
						andOrBuffer.append("<@CASE@>");
					else
						cmd.append(c);
				} else {
					if (!startAnd && !startOr && !startCase)
						cmd.append(c);
					else
						andOrBuffer.append(c);
				}
				break;

			default:
				if (!startAnd && !startOr && !startCase) {
					cmd.append(c);
				} else {
					andOrBuffer.append(c);
				}

				temp += c;
			}
		}

		return cmd.toString();
	}

	/**
	 * Function registry shared by every instance, built lazily by getFunctions and cleared by
	 * Dispose.
	 */
	private static KeyValueCollection stFunctions;

	/**
	 * Registers each formula function with the script expression it maps to, the types of its
	 * arguments by position, and its result type. pushStack prefixes the mapped expression with
	 * Context. and uses the argument types to decide how column references passed to the function
	 * are rendered. The same collection is returned on every call until Dispose clears it.
	 */
	public static KeyValueCollection getFunctions() {
		if (stFunctions == null) {
			stFunctions = new KeyValueCollection();
			stFunctions.Add(new FunctionDefine("ToNumber", "UTIL_FN.ToNumber",
					new int[] { FunctionDefine.TYPE_OBJECT, FunctionDefine.TYPE_NUMBER }, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("ToString", "UTIL_FN.ToString",
					new int[] {FunctionDefine.TYPE_OBJECT, FunctionDefine.TYPE_STRING }, FunctionDefine.TYPE_STRING));
			stFunctions.Add(new FunctionDefine("ToDate", "UTIL_FN.ToDate",
					new int[] { FunctionDefine.TYPE_OBJECT, FunctionDefine.TYPE_STRING }, FunctionDefine.TYPE_OBJECT));
			stFunctions.Add(new FunctionDefine("IIF", "UTIL_FN.IIF",
					new int[] { FunctionDefine.TYPE_OBJECT,FunctionDefine.TYPE_OBJECT,FunctionDefine.TYPE_OBJECT }, FunctionDefine.TYPE_OBJECT));
			stFunctions.Add(new FunctionDefine("IsNull", "UTIL_FN.IsNull",
					new int[] { FunctionDefine.TYPE_OBJECT }, FunctionDefine.TYPE_BOOLEAN));
			stFunctions.Add(new FunctionDefine("IsBool", "UTIL_FN.IsBool",
					new int[] { FunctionDefine.TYPE_OBJECT }, FunctionDefine.TYPE_BOOLEAN));
			stFunctions.Add(new FunctionDefine("IsNumber", "UTIL_FN.IsNumber",
					new int[] { FunctionDefine.TYPE_OBJECT }, FunctionDefine.TYPE_BOOLEAN));				
			stFunctions.Add(new FunctionDefine("IsString", "UTIL_FN.IsString",
					new int[] { FunctionDefine.TYPE_OBJECT }, FunctionDefine.TYPE_BOOLEAN));
			stFunctions.Add(new FunctionDefine("IsDateTime", "UTIL_FN.IsDateTime",
					new int[] { FunctionDefine.TYPE_OBJECT }, FunctionDefine.TYPE_BOOLEAN));			
			
			
			stFunctions.Add(new FunctionDefine("Left", "TEXT_FN.Left",
					new int[] { FunctionDefine.TYPE_OBJECT,FunctionDefine.TYPE_OBJECT }, FunctionDefine.TYPE_STRING));
			
			stFunctions.Add(new FunctionDefine("Right", "TEXT_FN.Right",
					new int[] { FunctionDefine.TYPE_OBJECT ,FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_STRING));
			stFunctions.Add(new FunctionDefine("Len", "TEXT_FN.Len",
					new int[] { FunctionDefine.TYPE_OBJECT }, FunctionDefine.TYPE_NUMBER));
			
			stFunctions.Add(new FunctionDefine("Lower", "TEXT_FN.Lower",
					new int[] { FunctionDefine.TYPE_OBJECT }, FunctionDefine.TYPE_STRING));
			stFunctions.Add(new FunctionDefine("Upper", "TEXT_FN.Upper",
					new int[] { FunctionDefine.TYPE_OBJECT }, FunctionDefine.TYPE_STRING));
			stFunctions.Add(new FunctionDefine("Find", "TEXT_FN.Find",
					new int[] { FunctionDefine.TYPE_OBJECT,FunctionDefine.TYPE_OBJECT,FunctionDefine.TYPE_OBJECT }, FunctionDefine.TYPE_NUMBER));
			
			stFunctions.Add(new FunctionDefine("Mid", "TEXT_FN.Mid",
					new int[] { FunctionDefine.TYPE_OBJECT,FunctionDefine.TYPE_OBJECT,FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_STRING));
			stFunctions.Add(new FunctionDefine("Replace", "TEXT_FN.Replace",
					new int[] { FunctionDefine.TYPE_OBJECT,FunctionDefine.TYPE_OBJECT,FunctionDefine.TYPE_OBJECT }, FunctionDefine.TYPE_STRING));
			stFunctions.Add(new FunctionDefine("Trim", "TEXT_FN.Trim",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_STRING));
			
			stFunctions.Add(new FunctionDefine("ABS", "NUMBER_FN.ABS",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("ACOS", "NUMBER_FN.ACOS",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("ASIN", "NUMBER_FN.ASIN",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("ATAN", "NUMBER_FN.ATAN",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("CEIL", "NUMBER_FN.CEIL",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("COS", "NUMBER_FN.COS",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("EXP", "NUMBER_FN.EXP",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("FLOOR", "NUMBER_FN.FLOOR",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("LOG", "NUMBER_FN.LOG",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("LOG10", "NUMBER_FN.LOG10",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("RAND", "NUMBER_FN.RAND",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("ROUND", "NUMBER_FN.ROUND",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("SIN", "NUMBER_FN.SIN",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));
			stFunctions.Add(new FunctionDefine("TAN", "NUMBER_FN.TAN",
					new int[] { FunctionDefine.TYPE_OBJECT}, FunctionDefine.TYPE_NUMBER));			
			
			// NOW and TODAY declare no arguments, so no argument position in them has a type.
			stFunctions.Add(new FunctionDefine("NOW", "DATE_FN.NOW",
					new int[] {}, FunctionDefine.TYPE_DATETIME));
			stFunctions.Add(new FunctionDefine("TODAY", "DATE_FN.TODAY",
					new int[] {}, FunctionDefine.TYPE_DATETIME));
			
			stFunctions.Add(new FunctionDefine("YEAR", "DATE_FN.YEAR",
					new int[] { FunctionDefine.TYPE_DATETIME }, FunctionDefine.TYPE_NUMBER));
			
			stFunctions.Add(new FunctionDefine("MONTH", "DATE_FN.MONTH",
					new int[] { FunctionDefine.TYPE_DATETIME}, FunctionDefine.TYPE_NUMBER));
			
			stFunctions.Add(new FunctionDefine("DAY", "DATE_FN.DAY",
					new int[] { FunctionDefine.TYPE_DATETIME }, FunctionDefine.TYPE_NUMBER));
			
			stFunctions.Add(new FunctionDefine("WEEKDAY", "DATE_FN.WEEKDAY",
					new int[] { FunctionDefine.TYPE_DATETIME}, FunctionDefine.TYPE_NUMBER));
			
			stFunctions.Add(new FunctionDefine("HOUR", "DATE_FN.HOUR",
					new int[] { FunctionDefine.TYPE_DATETIME}, FunctionDefine.TYPE_NUMBER));
			
			stFunctions.Add(new FunctionDefine("MINUTE", "DATE_FN.MINUTE",
					new int[] { FunctionDefine.TYPE_DATETIME }, FunctionDefine.TYPE_NUMBER));
			
			stFunctions.Add(new FunctionDefine("SECOND", "DATE_FN.SECOND",
					new int[] { FunctionDefine.TYPE_DATETIME }, FunctionDefine.TYPE_NUMBER));	
			
			stFunctions.Add(new FunctionDefine("DATEADD", "DATE_FN.DATEADD",
					new int[] { FunctionDefine.TYPE_NUMBER,
							FunctionDefine.TYPE_NUMBER,
							FunctionDefine.TYPE_DATETIME}, FunctionDefine.TYPE_DATETIME));
			
			stFunctions.Add(new FunctionDefine("DATEDIFF", "DATE_FN.DATEDIFF",
					new int[] { FunctionDefine.TYPE_NUMBER,
							FunctionDefine.TYPE_DATETIME,
							FunctionDefine.TYPE_DATETIME}, FunctionDefine.TYPE_NUMBER));
			
			
			
			stFunctions.Add(new FunctionDefine("DATEPART", "DATE_FN.DATEPART",
					new int[] { FunctionDefine.TYPE_NUMBER}, FunctionDefine.TYPE_NUMBER));
			
			stFunctions.Add(new FunctionDefine("DATE", "DATE_FN.DATE",
					new int[] { FunctionDefine.TYPE_NUMBER,FunctionDefine.TYPE_NUMBER,
							FunctionDefine.TYPE_NUMBER,FunctionDefine.TYPE_NUMBER, 
							FunctionDefine.TYPE_NUMBER,FunctionDefine.TYPE_NUMBER}, FunctionDefine.TYPE_DATETIME));
		}
		return stFunctions;
	}

	/**
	 * Decides what text one token contributes: blank tokens are dropped; a registered function
	 * name, with IF mapped to IIF, becomes Context.<target> and opens a function frame; a VS_ or
	 * VN_ name right after ':' replaces the ':' with the parameter value; a [Name] matching a
	 * column becomes a field accessor or a quoted name; return, var and braces set flags. Anything
	 * else is pushed unchanged.
	 */
	private void pushStack(Stack<FunctionDefine> funcs, Stack<String> stacks,
			String cmd) {
		if (Utility.IsNullOrEmpty(cmd, true))
			return;

		// Only the exact uppercase word IF is mapped, after trimming.
		if ("IF".equals(cmd.trim()))
			cmd = "IIF";

		FunctionDefine fnc = null;
		String tmp = cmd.trim();
		// The registry entry is cloned before it becomes a frame, because commas advance the
		// frame's argument index for this one call.
		if (stFunctions.ContainsKey(tmp)) {
			fnc = ((FunctionDefine) stFunctions.get(tmp)).Clone();
			cmd = ContextString + "." + fnc.Value;
			stacks.push(cmd);
			funcs.push(fnc);
			return;
		}
		
		// The prefix check ignores case, but the parameter lookup uses the token exactly as
		// written; without a ':' token directly before it, the name is pushed as plain text.
		if (cmd.toUpperCase().startsWith("VS_")
				|| cmd.toUpperCase().startsWith("VN_")) {
			if (!stacks.isEmpty()) {
				// The ':' must be the token immediately before the name, with no whitespace
				// between, and it is popped so it does not appear in the output; a VS_ value ab"c
				// becomes the literal "ab\"c".
				if (stacks.peek().equals(":")) {
					stacks.pop();

					String val = getVariableValue(cmd);
					if (cmd.toUpperCase().startsWith("VS_")) {
						// VS_ values are emitted as a double-quoted string literal with backslashes,
						// double quotes and line breaks backslash-escaped; VN_ values are inserted
						// raw, so an unknown VN_ name yields an empty token.
						cmd = "\"" + val.replace("\\", "\\\\").replace("\"", "\\\"")
								.replace("\r", "\\r").replace("\n", "\\n")
								.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "\"";
					} else {
						cmd = val;
					}
					stacks.push(cmd);
					return;
				}
			}
		} else if (cmd.length() > 2 && cmd.startsWith("\"[")
				&& cmd.endsWith("]\"")) { // "[" "]"
			// Strips the quote-and-bracket pair and, when the name is a column, emits it as a
			// plain quoted string without the brackets.
			String fldName = cmd.substring(2, cmd.length() - 2);
			GridColumn fld = (GridColumn) mColumns.get(fldName);
			if (fld != null) {
				cmd = "\"" + fldName + "\"";
			}
		} else if (cmd.length() > 2 && cmd.startsWith("[") && cmd.endsWith("]")) { // "[" "]"
			String fldName = cmd.substring(1, cmd.length() - 1);
			GridColumn fld = (GridColumn) mColumns.get(fldName);
			if (fld != null) {
				// The current argument type of the innermost function decides the form:
				// field-typed arguments receive the column name as a string, while other
				// positions, or a reference outside any function, read the value through
				// getFieldValue for numeric columns or getFieldText otherwise. A bracketed name
				// that is not a column is pushed unchanged.
				int idxofArgument = -1;
				if (!funcs.isEmpty()){
					fnc = funcs.peek();
					idxofArgument = fnc.getArgumentIndex();
				}
				
				
				if (fnc != null && (fnc.getArgumentType(idxofArgument) == FunctionDefine.TYPE_FIELD || fnc.getArgumentType(idxofArgument) == FunctionDefine.TYPE_FIELD_OR_VALUE))
					cmd = "\"" + fldName + "\"";
				else {
					if (fld.isNumeric())
						cmd = ContextString + "." + "getFieldValue(\"" + fldName + "\")";
					else
						cmd = ContextString + "." + "getFieldText(\"" + fldName + "\")";
				}
				
			}
		}else if (cmd.equals("return")) {
			// A bare return means the formula is already a statement list, so parse adds no return
			// of its own and a lone '=' stays an assignment.
			hasReturn = true;
			isJavaScript = true;
		}		
		else if (cmd.equals("{") || cmd.equals("}")) {
			// Braces only count when they form a whole token, for example when followed by
			// whitespace or a line break, since '{' and '}' are otherwise collected into the
			// surrounding token.
			isJavaScript = true;
		}		
		else if (cmd.equals("var")) {
			isJavaScript = true;
		}


		// Everything not returned early, including rewritten column references and unmatched
		// names, is pushed here.
		stacks.push(cmd);

	}

	/**
	 * Returns the parameter's Value for an exact key match, or an empty string when there is no
	 * collection or no match.
	 */
	private String getVariableValue(String cmd) {
		if (mParams == null)
			return "";

		if (mParams.ContainsKey(cmd)) {
			return mParams.get(cmd).Value;
		}

		return "";
	}

	/**
	 * Also clears the shared static registry, which affects every instance until the next parse
	 * rebuilds it through getFunctions; with mParams cleared, parameter references resolve to
	 * empty strings.
	 */
	@Override
	public void Dispose() {
		stFunctions = null;
		mParams = null;
		mColumns = null;
	}

}
