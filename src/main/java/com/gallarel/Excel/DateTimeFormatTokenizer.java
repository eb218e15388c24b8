/*
 * Splits an Excel-style date/time format string into DateTimeFormatToken pieces, one per next
 * call, while a shared read position walks the source. Runs of one date/time letter, whole quoted
 * or bracketed sections, and single separator characters each become a token. When a character
 * cannot join the current token, the token is returned without advancing, so the next call starts
 * from that character.
 */
package com.gallarel.Excel;

import java.util.Iterator;

public class DateTimeFormatTokenizer implements Iterator<DateTimeFormatToken> {
    private String source;
    private int pos;

    public DateTimeFormatTokenizer(String text) {
        source = text;
        pos = 0;
    }

    @Override
    public boolean hasNext() {
        return pos < source.length();
    }

    @Override
    public DateTimeFormatToken next() {
        // Returns null rather than throwing once the source is used up, and the caller checks for
        // it.
        if (pos >= source.length()) {
            return null;
        }

        char ch;
        DateTimeFormatToken token = new DateTimeFormatToken();
        // These flags are local to one next call, which is enough because a quoted or bracketed
        // section always ends in the token that began it.
        boolean startQuot = false;
        boolean startBraket = false;
        while (pos < source.length()){
            ch = source.charAt(pos);
            switch (ch){
                // An opening bracket ends any token in progress and starts a new one. The closing
                // bracket is consumed and ends that token, so "[Red]" becomes one token.
                case '[':
                    if (token.hasChars()) return token;
                    token.addChar(ch);
                    startBraket = true;
                    break;
                case ']':
                    startBraket = false;
                    pos++;
                    token.addChar(ch);
                    return token;
                case '"':
                    if (startQuot){
                        // a doubled quote inside a quoted section is kept as text
                        if (nextCharEqual('\"')) {
                            token.addChar(ch);
                            pos++;
                        }else{
                            startQuot = false;
                            pos++;
                            token.addChar(ch);
                            return token;
                        }
                    }else if (startBraket) {
                        token.addChar(ch);
                    }else{
                        if (token.hasChars()) return token;
                        token.addChar(ch);
                        startQuot = true;
                    }
                    break;
                case '/':
                    if (startQuot || startBraket) {
                        token.addChar(ch);
                    } else {
                        // Lets "AM/PM" stay a single token, because the slash joins a token that
                        // reads exactly "AM".
                        if (token.TextEqual("AM"))
                            token.addChar(ch);
                        else {
                            // Returns the pending token first. The next call sees the same slash
                            // with an empty token and emits it alone, so "dd/mm" yields "dd", "/",
                            // "mm".
                            if (token.hasChars()) {
                                return token;
                            }
                            token.addChar(ch);
                            pos++;
                            return token;
                        }
                    }
                    break;
                case ';':
                case '@':
                    // skipped outside quotes and brackets
                    if (!startQuot && !startBraket) break;
                    token.addChar(ch);
                    break;
                case ' ':
                case '-':
                case '+':
                case '(':
                case ')':
                case '\r':
                case '\t':
                case '\n':
                    if (startQuot || startBraket) {
                        token.addChar(ch);
                        break;
                    }

                    // Same split rule as the slash: a separator never joins letters, and it is
                    // emitted by itself as a one-character token.
                    if (token.hasChars()) {
                        return token;
                    }

                    token.addChar(ch);
                    pos++;
                    return token;
                // A and P join whatever token is open without any appendAble check, so they merge
                // with the letters before them.
                case 'P':
                case 'A':
                    token.addChar(ch);
                    break;
                case 'm':
                case 'H':
                case 'h':
                case 'd':
                case 'D':
                case 'Y':
                case 'y':
                case 'S':
                case 's':
                    if (startQuot || startBraket) {
                        token.addChar(ch);
                        break;
                    }
                    // Outside quotes, a change of letter ends the token, e.g. "hhmm" yields "hh"
                    // then "mm".
                    if (token.appendAble(ch))
                        token.addChar(ch);
                    else
                        return token;
                    break;
                case 'M':
                    if (token.appendAble(ch))
                        token.addChar(ch);
                    else
                        return token;
                    break;
                default:
                    if (startQuot || startBraket) {
                        token.addChar(ch);
                        break;
                    }
                    if (token.hasChars()) {
                        return token;
                    }
                    token.addChar(ch);
                    pos++;
                    return token;
            }
            // Only characters that joined the token reach here; every path that returns early
            // either advanced already or leaves the character for the next call.
            pos++;
        }

        // Reached when the source ends mid-token, for example an unclosed quote, which returns
        // whatever was collected.
        return token;
    }

    /**
     * Looks one past the current position without moving it. At the last character it answers
     * false.
     */
    private boolean nextCharEqual(char c){
        if (pos+1 < source.length()){
            return source.charAt(pos+1) == c;
        }
        return false;
    }

    /**
     * Tokens cannot be removed, and calling this has no effect.
     */
    @Override
    public void remove() {
    }
}
