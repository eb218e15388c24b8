/*
 * Splits an Excel address string such as =Sheet1!$A$1:$B$2 into tokens, handing out one per call
 * to next(). The constructor drops one leading '=', and next() reads on from the shared cursor
 * pos, so that example yields Sheet1 (WorkSheetName), A1 (Address), ':' (RangeSeparator) and B2.
 * Each new AdressToken is given the type of the previous token, which getTokenType() uses to infer
 * a type for a token that next() left untyped.
 */
package com.gallarel.Excel.Address;

import java.util.Iterator;

/**
 * Excel的地址字符串解析器，它是Excel表达式的一种特殊情况。
 * 
 */
public class AddressTokenizer implements Iterator<AddressTokenizer.AdressToken> {

    /**
     * None means next() did not type the token, so getTokenType() must infer the type.
     */
    public enum enAddressTokenType {
        /**
         * 空值，一般在初始化时使用。
         */
        None,
        /**
         * 逗号，联合区域的分隔符
         */
        AddressSeparator,

        /**
         * ：，区域之间的分隔符。
         */
        RangeSeparator,
        /**
         * 工作区名小节
         */
        WorkSheetName,
        /**
         * 地址类型
         */
        Address
    }

    /**
     * 地址标识对象
     * 
     */
    public class AdressToken {

        private StringBuffer sbText;

        public AdressToken() {
            sbText = new StringBuffer();
        }

        /**
         * 向该对象中增加一个字符。
         */
        public void addChar(char c) {
            sbText.append(c);
        }

        /**
         * 该对象中还没有加入任何内容。
         */
        public boolean IsEmpty() {
            return sbText.length() == 0;
        }

        /**
         * 该地址标识的类型
         */
        private enAddressTokenType mTokenType = enAddressTokenType.None;

        /**
         * Returns the explicit type if one was set; otherwise it infers a type and caches it in
         * mTokenType. Text longer than one character that starts with A–Z or ends with a digit is
         * an address, so B2 and a1 qualify, but a lone A counts as an address only after a sheet
         * name or a ':'. Anything else stays None.
         */
        public enAddressTokenType getTokenType() {
            if (mTokenType != enAddressTokenType.None) {
                return mTokenType;
            }
            // 如果是以字母开头或者是以数字结尾的，则视为地址
            if (sbText.length() > 1) {
                char first = sbText.charAt(0);
                char last = sbText.charAt(sbText.length() - 1);
                if (first >= 'A' && first <= 'Z' || last >= '0' && last <= '9') {
                    return mTokenType = enAddressTokenType.Address;
                }
            }
            if (mBeforeTokenType == enAddressTokenType.WorkSheetName) {
                return mTokenType = enAddressTokenType.Address;
            }
            //前一个令牌是冒号分隔符时也视为地址
            if (mBeforeTokenType == enAddressTokenType.RangeSeparator) {
                
                return mTokenType = enAddressTokenType.Address;

            }

            return mTokenType;

        }

        /**
         * next() calls this on every new token with the tokenizer's previous type, which
         * getTokenType() relies on for inference.
         */
        public void setTokenType(enAddressTokenType t, enAddressTokenType before) {
            mTokenType = t;
            mBeforeTokenType = before;
        }

        public String getText() {
            return sbText.toString();
        }

        private enAddressTokenType mBeforeTokenType = enAddressTokenType.None;

    }

    private String source;

    /**
     * Index of the next unread character; it persists across next() calls, so tokens must be read
     * in order.
     */
    private int pos;

    /**
     * Only one '=' is removed, so the second '=' of ==A1 becomes part of the first token.
     */
    public AddressTokenizer(String text) {
        if (text != null && text.startsWith("=")) {
            text = text.substring(1);
        }
        source = text;
        pos = 0;
    }

    @Override
    public boolean hasNext() {
        // True while any character remains, even if only '$' or spaces are left; next() then
        // returns an empty token of type None.
        return pos < source.length();
    }

    /**
     * 前一个令牌类型，默认为空值
     */
    private enAddressTokenType mBeforeTokenType = enAddressTokenType.None;

    @Override
    public AdressToken next() {
        if (pos >= source.length())
            return null;

        AdressToken token = new AdressToken();
        token.setTokenType(enAddressTokenType.None, this.mBeforeTokenType);
        // Tracks whether the scan is inside a quoted sheet name such as 'My Sheet', where every
        // character is kept literally.
        boolean startQuot = false;

        while (pos < source.length()) {
            char ch = source.charAt(pos);

            switch (ch) {
            case '!':
            {
                if (startQuot) {
                    token.addChar(ch);

                } else {
                    // An unquoted '!' ends a sheet name, and pos moves past it so the next call
                    // starts at the cell part; a '!' with nothing collected before it is skipped.
                    if (!token.IsEmpty()) {

                        pos += 1;
                        token.setTokenType(enAddressTokenType.WorkSheetName, this.mBeforeTokenType);
                        this.mBeforeTokenType = enAddressTokenType.WorkSheetName;
                        return token;
                    }
                }
                break;
            }
            // Outside quotes, '$' and whitespace are dropped, so $A$1 comes back as A1.
            case '$':
            case ' ':
            case '\n':
            case '\t':
            case '\r':
                if (startQuot) {
                    token.addChar(ch);
                }

                break;

            case '\'':

                if (startQuot) {

                    startQuot = false;

                    // At the closing quote, a following '!' makes the text a sheet name and pos
                    // skips both characters; otherwise only the quote is consumed. An empty pair
                    // '' just continues the scan.
                    if (!token.IsEmpty()) {
                        if (this.nextCharEqual('!')) {
                            pos += 2;
                            token.setTokenType(enAddressTokenType.WorkSheetName, this.mBeforeTokenType);
                            this.mBeforeTokenType = enAddressTokenType.WorkSheetName;
                            return token;
                        } else {
                            pos += 1;
                            this.mBeforeTokenType=token.getTokenType();
                            return token;                            
                        }
                    }
                } else {
                    startQuot = true;                    
                }

                break;

            case ':': {
                if (startQuot) {
                    token.addChar(ch);

                } else {
                    // Collected text is returned as an Address without advancing pos, so the next
                    // call meets the ':' with an empty token and returns it alone as a
                    // RangeSeparator.
                    if (!token.IsEmpty()) {
                        token.setTokenType(enAddressTokenType.Address, this.mBeforeTokenType);
                        this.mBeforeTokenType = enAddressTokenType.Address;
                        return token;
                    } else {
                        token.setTokenType(enAddressTokenType.RangeSeparator, this.mBeforeTokenType);
                        this.mBeforeTokenType = enAddressTokenType.RangeSeparator;
                        pos += 1;
                        return token;
                    }
                }
                break;
            }
            case ',': {
                if (startQuot) {
                    token.addChar(ch);

                } else {
                    // Same two-step handling as ':': the pending text comes first, then the ','
                    // alone as an AddressSeparator.
                    if (!token.IsEmpty()) {
                        token.setTokenType(enAddressTokenType.Address, this.mBeforeTokenType);
                        this.mBeforeTokenType = enAddressTokenType.Address;
                        return token;
                    } else {

                        pos += 1;
                        token.setTokenType(enAddressTokenType.AddressSeparator, this.mBeforeTokenType);
                        this.mBeforeTokenType = enAddressTokenType.AddressSeparator;
                        return token;
                    }
                }
                break;
            }
            default:
                token.addChar(ch);
            }

            pos += 1;

        }

        // At the end of input the token keeps type None and mBeforeTokenType is not updated;
        // getTokenType() infers the type, so the trailing B2 after ':' becomes an Address.
        return token;

    }

    /**
     * 检查后一个字符是否指定的字符
     */
    private boolean nextCharEqual(char ch) {
        if (pos + 1 < source.length())
            return source.charAt(pos + 1) == ch;
        return false;

    }

    @Override
    public void remove() {

    }

}
