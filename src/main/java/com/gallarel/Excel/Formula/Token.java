/*
 * A Token is one node of a parsed formula: its text is classified lazily into an enTokenType and
 * cached, and tokens whose text ends with "(" carry their bracket contents as child Nodes. Evalute
 * resolves leaves directly: quoted strings, numbers, cell addresses and defined names through the
 * FunctionContext, and constants through the FunctionParsor. Tokens with children are reordered
 * into postfix by operator weight in calculate, evaluated on a value stack and, for a function
 * call, handed to the IFunction the parsor returns. MinusProcess turns unary minus operators into
 * the IsMinus flag of the following operand, which evaluation reads.
 */
package com.gallarel.Excel.Formula;

import com.gallarel.Data.Utility;
import com.gallarel.Excel.WorkBook;

import java.util.Stack;
import java.util.Vector;

public class Token {

    public Token() {
        mText = new StringBuffer();
    }

    /**
     * Root tokens evaluate their Nodes as a plain expression and never look up a function, even if
     * their text ends with "(".
     */
    public Token(boolean isRoot) {
        IsRoot = isRoot;
        mText = new StringBuffer();
    }

    public Token(String text) {
        mText = new StringBuffer();
        mText.append(text);
    }

    /**
     * None means not yet classified; getTokenType fills this once and reuses it until
     * UpdateMinusNumber resets it.
     */
    private enTokenType mTokenType = enTokenType.None;
    private StringBuffer mText;

    public String getText() {
        return mText.toString();
    }

    public void addChar(char c) {
        mText.append(c);
    }

    public boolean hasChars() {
        return mText.length() > 0;
    }

    public boolean IsPercent() {
        return "%".equals(mText.toString());
    }

    /**
     * Checks run in a fixed order and the first match wins: blank text is Empty, "SUM(" is a
     * BeginBracket before any other test, "Sheet1!A1" is an Address, and text matching nothing,
     * with no defined name of that spelling, becomes Constant. Because the result is cached, the
     * workbook passed on the first call decides whether a defined name is recognized;
     * OperatorWeight and MinusProcess classify with a null workbook.
     */
    public enTokenType getTokenType(WorkBook wb) {
        if (mTokenType != enTokenType.None) {
            return mTokenType;
        }

        String text = mText.toString();
        if (Utility.IsNullOrEmpty(text, true)) {
            return mTokenType = enTokenType.Empty;
        }
        else if (text.endsWith("(")) {
            return mTokenType = enTokenType.BeginBracket;
        }
        else if (")".equals(text)) {
            return mTokenType = enTokenType.EndBracket;
        }
        else if (text.length() == 1) {
            if ("+".equals(text) || "-".equals(text) || "*".equals(text) || "/".equals(text) || "^".equals(text)
                    || "=".equals(text) || ">".equals(text) || "<".equals(text)
                    || "&".equals(text) || "%".equals(text)) {
                return mTokenType = enTokenType.Operator;
            }
            else if (",".equals(text)) {
                return mTokenType = enTokenType.Separator;
            }
        }
        else if (text.length() == 2) {
            if (">=".equals(text) || "<=".equals(text) || "<>".equals(text)) {
                return mTokenType = enTokenType.Operator;
            }
        }
        
        // Requiring more than one character keeps a lone quote character from counting as a
        // string.
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return mTokenType = enTokenType.String;
        }
        else if (Utility.IsNumericString(text)) {
            return mTokenType = enTokenType.Number;
        }
        else if (text.length() >= 2) {
            // A "!" after the first character marks a sheet-qualified reference, and any "$" or
            // ":" marks an absolute reference or a range such as A1:B3.
            if (text.indexOf("!") > 0 || text.indexOf("$") >= 0 || text.indexOf(":") >= 0) {
                return mTokenType = enTokenType.Address;
            }

            String text2 = Utility.ReplaceAll(text, "$", "");
            // A letter first and a digit last, as in A1 or AB12, is read as a cell address.
            if (Character.isLetter(text2.charAt(0)) && Character.isDigit(text2.charAt(text2.length() - 1))) {
                return mTokenType = enTokenType.Address;
            }
        }
        
        // Defined names are considered only after every other test fails, and only when a workbook
        // is given.
        if (wb != null && wb.Names.ContainsKey(text)) {
            return mTokenType = enTokenType.RangeName;
        }
        return mTokenType = enTokenType.Constant;
    }

    /**
     * Reads the cached type without classifying, so this is false until getTokenType has run on
     * this token.
     */
    public boolean IsMinusOperator() {
        return mTokenType == enTokenType.Operator && "-".equals(mText.toString());
    }

    /**
     * Set by the enclosing call's Evalute from IFunction.getArgumentType; Address makes an address
     * token return its range instead of its values.
     */
    private enFunctionArgumentType mArgumentType = enFunctionArgumentType.None;

    public enFunctionArgumentType getArgumentType() {
        return this.mArgumentType;
    }

    public void setArgumentType(enFunctionArgumentType t) {
        this.mArgumentType = t;
    }

    /**
     * Prefixes "-" to the text, so 5 becomes -5, and clears the cached type so the next
     * getTokenType reclassifies it.
     */
    public void UpdateMinusNumber() {
        String s = mText.toString();
        mText.delete(0, mText.length());
        mText.append("-");
        mText.append(s);
        
        //clear token type to recalculate
        mTokenType = enTokenType.None;
    }

    /**
     * Set by MinusProcess when a unary minus precedes this token; Evalute negates numbers,
     * single-cell values and grouped results.
     */
    private boolean isMinus;

    public boolean IsMinus() {
        return isMinus;
    }

    public void IsMinus(boolean v) {
        isMinus = v;
    }

    /**
     * Higher binds tighter: % 10, ^ 9, * and / 8, + and - 7, & 6, comparisons 5, and -1 for
     * anything that is not an operator.
     */
    public int OperatorWeight() {
        if (getTokenType(null) == enTokenType.Operator) {
            String text = mText.toString();
            if ("%".equals(text)) {
                return 10;
            }
            else if ("^".equals(text)) {
                return 9;
            }
            else if ("*".equals(text) || "/".equals(text)) {
                return 8;
            }
            else if ("+".equals(text)|| "-".equals(text)) {
                return 7;
            }
            else if ("&".equals(text)) {
                return 6;
            }
            else if ("=".equals(text) || ">".equals(text) || "<".equals(text) || ">=".equals(text) || "<=".equals(text) || "<>".equals(text)) {
                return 5;
            }
        }
        return -1;
    }

    /**
     * Child tokens of a call or group; a separator holds the tokens of the argument after it.
     * calculate replaces this list with its postfix order, so later evaluations start from that
     * order.
     */
    public Vector<Token> Nodes;
    public boolean IsRoot;

    /**
     * Leaves are resolved by type; tokens with children evaluate through calculate and, for a
     * non-root call, pass the per-argument values to the function. Failures inside an IFERROR call
     * fall back to its last child.
     */
    public Object Evalute(FunctionParsor parsor, FunctionContext context) throws DividezeroException, 
            InvalidateParameterException, ReferenceException, InvalidateOperatorException, NotAvaliableException, 
            NotSupportFunctionException, NotNumberException, NotValueException, Exception {   
        try {
            if (Nodes == null || Nodes.size() == 0)
            {
                switch (getTokenType(context.getWorkBook()))
                {
                    case String:
                        // Drops the surrounding quotes, so a quoted ab yields ab.
                        return (mText.substring(1, mText.length() - 1));
                    case Number:
                        // Unparseable text gives 0.0; a unary minus flips the sign.
                        if (IsMinus())
                            return Utility.ToDouble(mText.toString(), 0.0) * -1;
                        else return Utility.ToDouble(mText.toString(), 0.0);

                    case Address:
                    case RangeName:
                        FormulaRangeArea area = context.getRangeArea(context, mText.toString());
                        // With an Address argument type the range is returned unread, so the
                        // function receives the area itself.
                        if (mArgumentType == enFunctionArgumentType.Address)
                            return area;

                        if (IsMinus()) {
                            // Only a single cell is negated, by converting its first value to a
                            // double; a multi-cell area is returned unchanged and the minus has no
                            // effect.
                            if (area.IsSingleCell()) {
                                Object[] arr = area.getRangeValues();
                                // An area with no values evaluates to null.
                                if (arr.length < 1) return null;

                                return Utility.ToDouble(arr[0], 0.0) * -1;
                            }
                            else return area;
                        }
                        else {
                            if (area.IsSingleCell()) {
                                Object[] arr = area.getRangeValues();
                                if (arr.length < 1) return null;

                                return arr[0];
                            }
                            else return area;
                        }
                    // A call token with no children is a call with an empty argument list; a name
                    // the parsor has no function for yields null.
                    case BeginBracket:
                        IFunction func = parsor.getFunction(this);
                        if (func != null) {
                            Object[] paras = new Object[0];
                            if (!func.Validate(paras)) throw new InvalidateParameterException(func.getName());
                            return func.Evalute(paras, context);
                        }
                        return null;
                    case Constant:
                        // Constants are looked up as variables by the parsor.
                        return parsor.getVariable(this);
                    default:
                        return null;
                }
            }

            if (Nodes != null && Nodes.size() > 0) {
                Object[] paras = null;
                // Tags each argument's tokens with the function's type for that position before
                // any of them is evaluated.
                if (!IsRoot && getTokenType(context.getWorkBook()) == enTokenType.BeginBracket) {
                    IFunction func = parsor.getFunction(this);
                    if (func != null) {
                        int len = Nodes.size();
                        int argIdx = 0;
                        // For children x, then a separator owning y: x gets the type for position
                        // 0, the separator raises argIdx to 1, and y gets the type for position 1.
                        for (int i = 0; i < len; i++) {
                            Token node = Nodes.get(i);
                            if (node.getTokenType(context.getWorkBook()) == enTokenType.Separator) {
                                // A separator owns the argument after it (FunctionParsor.Parse), so
                                // that argument's tokens get the next position's type.
                                argIdx++;
                                if (node.Nodes != null)
                                    for (Token arg : node.Nodes) arg.setArgumentType(func.getArgumentType(argIdx));
                            }
                            else node.setArgumentType(func.getArgumentType(argIdx));
                        }

                        // calculate leaves one value per argument, in argument order.
                        paras = calculate(parsor, context, func);

                        if (!func.Validate(paras)) throw new InvalidateParameterException(func.getName());

                        return func.Evalute(paras, context);
                    }
                }
                // Roots, plain groups and names the parsor has no function for keep only the first
                // value; an empty result makes paras[0] throw, which the catch rethrows.
                paras = calculate(parsor, context, null);
                // A minus before a group negates its whole value, so -(2+3) gives -5.0.
                if (IsMinus())
                    return Utility.ToDouble(paras[0], 0.0) * -1;
                else return paras[0];
            }
            return null;
        } catch (Exception ex) {
            // The last character is the "(", so "iferror(" becomes IFERROR and matches.
            String fname = getText();
            if (fname.length() > 1) {
                fname = fname.substring(0, fname.length() - 1).toUpperCase();
                if (fname.startsWith("IFERROR")) {
                    // Since each separator owns the argument after it and calculate moves
                    // separators to the end, the last child is the last argument's separator; for
                    // IFERROR(A1/0, 0) it holds 0, which becomes the result.
                    if (Nodes != null && Nodes.size() >= 2) return Nodes.get(Nodes.size() - 1).Evalute(parsor, context);
                }
            }
            // Any other failure is rethrown unchanged.
            throw ex;
        }
    }

    /**
     * Scans children right to left; a minus that comes first or follows another operator is unary,
     * so it is dropped and the operand after it is flagged with IsMinus. For example 2, *, -, 3
     * becomes 2, *, 3 with 3 flagged. It then recurses into every child.
     */
    public void MinusProcess() throws ReferenceException {
        if (Nodes != null && Nodes.size() >= 1) {
            Stack<Token> stack = new Stack<Token>();
            Stack<Token> outlst = new Stack<Token>();
            // Pushing all children lets popping run from right to left, so the operand after a
            // minus is already on outlst when the minus is met.
            for (Token t : Nodes) stack.push(t);

            while (!stack.isEmpty()) {
                Token tk = stack.pop();
                if (tk.IsMinusOperator()) {
                    // When the minus is the last child nothing follows it, outlst is empty and
                    // peek throws EmptyStackException.
                    if (stack.isEmpty()) {
                        // leading minus sign
                        outlst.peek().IsMinus(true); // change to minus.
                        continue;
                    }
                    else {
                        // Classifies the left neighbour with a null workbook; an operator there
                        // makes this minus unary.
                        if (stack.peek().getTokenType(null) == enTokenType.Operator) {
                            outlst.peek().IsMinus(true); // change to minus.
                            continue;
                        }
                        else outlst.push(tk); // keep original
                    }
                }
                else outlst.push(tk); // keep original
            }

            // Popping outlst restores left-to-right order.
            Vector<Token> nNodes = new Vector<Token>();
            while (!outlst.isEmpty()) nNodes.add(outlst.pop());
            Nodes = nNodes;

            for (Token n : Nodes) n.MinusProcess();
        }
    }

    /**
     * Converts Nodes to postfix with an operator stack and evaluates it with a value stack.
     * Operators of equal or higher weight are popped first, so equal weights group to the left:
     * 2+3*4 orders as 2 3 4 * +, 2*3+4 as 2 3 * 4 +, and 2^3^2 as 2 3 ^ 2 ^.
     */
    private Object[] calculate(FunctionParsor parsor, FunctionContext context, IFunction func) 
            throws DividezeroException, InvalidateOperatorException, NotAvaliableException, ReferenceException,
                InvalidateParameterException, NotSupportFunctionException, NotNumberException, NotValueException, Exception { 
        //The array of postfixed parameters
        Stack<Token> stackList = new Stack<Token>(); //Operators
        Vector<Token> newList = new Vector<Token>();
        Vector<Token> sepratorList = new Vector<Token>();
       
        //Process prioritys
        for (Token t : Nodes) {
            enTokenType tokenType = t.getTokenType(context.getWorkBook());
            // Separators are set aside rather than placed by weight.
            if (tokenType == enTokenType.Separator) {
                sepratorList.add(t);
            }
            else if (tokenType == enTokenType.Operator) {
                if (stackList.isEmpty()) stackList.push(t);
                else if (stackList.peek().OperatorWeight() >= t.OperatorWeight()) {
                    //Pop operators with higher or equal weight
                    while (!stackList.isEmpty() && stackList.peek().OperatorWeight() >= t.OperatorWeight()) {
                        newList.add(stackList.pop());
                    }
                    stackList.push(t);
                }
                else {
                    stackList.push(t);
                }
            }
            else newList.add(t);
        }

        //add the rest of add of array to postfixed arraylist...
        while (!stackList.isEmpty()) newList.add(stackList.pop());

        // Separators are moved to the end; each evaluates to the argument it owns, so one value per
        // argument is left, in order.
        for (Token t : sepratorList)
            newList.add(t);

        Nodes = newList;
        //Calculate each value
        Stack<Object> valueList = new Stack<Object>();
        Object oLeft, oRight;
        for (Token t : Nodes) {
            if (t.getTokenType(context.getWorkBook()) == enTokenType.Operator) {
                // Only an empty stack is checked here; a binary operator with one value makes the
                // second pop throw EmptyStackException.
                if (valueList.size() < 1) throw new NotAvaliableException();

                // % takes one operand, which is passed as both left and right.
                if (t.IsPercent()) {
                    oLeft = valueList.pop();
                    oRight = oLeft;
                }
                else {
                    oRight = valueList.pop();
                    oLeft = valueList.pop();
                }
                // Right is popped before left because it was pushed last, so 5 3 - gives left 5
                // and right 3.
                valueList.push(parsor.getOperator().Evalute(oLeft, t.getText(), oRight, context));
            }
            else valueList.push(t.Evalute(parsor, context));
        }

        // Filling from the top index down keeps values in push order: a stack holding a then b
        // yields rtn[0]=a and rtn[1]=b.
        Object[] rtn = new Object[valueList.size()];
        while (!valueList.isEmpty()) rtn[valueList.size() - 1] = valueList.pop();
        return rtn;
    }

    public String toString() {
        // Shows the cached type, which is None if the token was never classified.
        return getText() + "(" + mTokenType + ")";
    }
}
