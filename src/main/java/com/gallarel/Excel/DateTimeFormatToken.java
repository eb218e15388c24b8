/*
 * Formats one piece of an Excel-style date/time format against a Calendar. The tokenizer grows the
 * token with addChar, consulting appendAble to decide where a run of letters ends. getTokenType
 * then classifies the collected text once and caches the result, which setTokenType can override.
 * getText turns the classified text into its part of the output, such as a padded day, a month
 * name or an AM/PM marker.
 */
package com.gallarel.Excel;

import java.util.Calendar;

public class DateTimeFormatToken {
    /**
     * Raw characters of the token. getTokenType strips the surrounding quotes or brackets from it
     * in place, so later reads see the inner text only.
     */
    private StringBuffer mText;

    public DateTimeFormatToken() {
        mText = new StringBuffer();
    }

    public void addChar(char c) {
        mText.append(c);
    }

    /**
     * Last character passed to appendAble; characters added only through addChar do not update it.
     */
    private char preChar = ' ';

    /**
     * Decides whether c continues the current run. The first character is always accepted. After a
     * date/time letter, only the same letter is accepted, so "yyMM" splits into "yy" and "MM".
     * After A or P only M is accepted, and after any other character anything is. preChar moves to
     * c even when the answer is false, because the rejected character then starts the next token.
     */
    public boolean appendAble(char c) {
        if (mText.length() < 1) {
            preChar = c;
            return true;
        }
        char pChar = preChar;
        preChar = c;
        switch (pChar) {
            case 'D':
                return  c == 'D';
            case 'Y':
                return c == 'Y';
            case 'M':
                return c == 'M';
            case 'H':
                return c == 'H';
            case 'S':
                return  c == 'S';
            case 'd':
                return  c == 'd';
            case 'y':
                return c == 'y';
            case 'm':
                return c == 'm';
            case 'h':
                return c == 'h';
            case 's':
                return  c == 's';

            case 'A':
            case 'P':
                return c == 'M';
        }
        return true;
    }

    public boolean hasChars() {
        return mText.length() > 0;
    }

    /**
     * hasAmPM applies to the whole format, not just this token, so an hour token switches to a
     * 12-hour clock whenever the format contains an AM/PM marker anywhere.
     */
    public String getText(Calendar calendar, boolean hasAmPM) {
        enDateTimeTokenType tokenType = getTokenType();
        int len = mText.length();
        switch (tokenType) {
            case Year:{
                String text = Integer.toString(calendar.get(Calendar.YEAR));
                // The token length picks how many trailing digits of the year are kept, e.g. 2024
                // gives "4", "24", "024" or "2024".
                if (len == 1) return text.substring(3, 4);
                if (len == 2) return text.substring(2, 4);
                if (len == 3) return text.substring(1, 4);
                if (len == 4) return text;
                break;
            }
            case Month:{
                // Calendar.MONTH counts from 0, so one is added for the numeric forms, while the
                // name tables below index it directly.
                String text = Integer.toString(calendar.get(Calendar.MONTH) + 1);
                if (len == 1) return text;
                if (len == 2){
                    if (text.length() == 1){
                        return "0" + text;
                    }else {
                        return text;
                    }
                }
                // For three letters a short name is returned, e.g. "mmm" in March gives "Mar".
                // Four letters give the full name.
                if (len == 3){
                    String[] arr = new String[] {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};
                    return arr[calendar.get(Calendar.MONTH)];
                }
                if (len == 4){
                    String[] arr = new String[] {"January","February","March","April","May","June","July","August","September","October","November","December"};
                    return arr[calendar.get(Calendar.MONTH)];
                }
                // Five letters give only the initial, so June and July both print "J".
                if (len == 5){
                    String[] arr = new String[] {"J","F","M","A","M","J","J","A","S","O","N","D"};
                    return arr[calendar.get(Calendar.MONTH)];
                }
                break;
            }

            case Day:{
                String text = Integer.toString(calendar.get(Calendar.DATE));
                if (len == 1) return text;
                if (len == 2 ){
                    if (text.length() == 1){
                        return "0" + text;
                    }else {
                        return text;
                    }
                }
                break;
            }

            case Hour:{
                // With AM/PM the hour runs 1-12, so 15:00 gives "3" and noon "12"; without it,
                // 15:00 gives "15". "hh" pads to two digits.
                String text;
                if (hasAmPM){
                    text = Integer.toString((calendar.get(Calendar.HOUR) + 11) % 12 + 1);
                }else {
                    text = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY));
                }
                return len > 1 && text.length() == 1 ? "0" + text : text;
            }

            case Minute:{
                String text = Integer.toString(calendar.get(Calendar.MINUTE));
                if (len == 1) return text;
                if (len == 2) {
                    if (text.length() == 1){
                        return "0" + text;
                    }else {
                        return text;
                    }
                }
                break;
            }
            case Second:{
                String text = Integer.toString(calendar.get(Calendar.SECOND));
                if (len == 1) return text;
                if (len == 2) {
                    if (text.length() == 1){
                        return "0" + text;
                    }else {
                        return text;
                    }
                }
                break;
            }
            case AMPM:
                // The marker text comes from HOUR_OF_DAY alone, so "AM/PM" at 15:00 prints "PM"
                // whatever the token spelled.
                if (calendar.get(Calendar.HOUR_OF_DAY) < 12)
                    return "AM";
                else
                    return "PM";
                
            // Bracketed sections such as "[Red]" print nothing.
            case Define:
                return "";

            default:
                return mText.toString();
        }
        // Lengths not handled above, such as a five-letter year or "ddd", fall through and print
        // the token's own text.
        return mText.toString();
    }

    /**
     * None means the type is not yet computed. getTokenType replaces it on first use.
     */
    private enDateTimeTokenType mTokenType = enDateTimeTokenType.None;

    public void setTokenType(enDateTimeTokenType type) {
        mTokenType = type;
    }

    /**
     * The checks run in order, and the first that matches wins. Empty text is Blank; a quoted
     * token becomes String and a bracketed one becomes Define, each without its delimiters. Text
     * containing AM or PM becomes AMPM. Otherwise the first letter picks the unit, so "mm" is
     * Month until the caller retypes it. Anything else, such as "/" or ":", is String and prints
     * unchanged.
     */
    public enDateTimeTokenType getTokenType() {
        if (mTokenType != enDateTimeTokenType.None) return mTokenType;

        if (mText.length() == 0) {
            return mTokenType = enDateTimeTokenType.Blank;
        }
        // A token that is only a lone quote also matches here, because its first and last
        // characters are the same.
        if (mText.charAt(0) == '\"' && mText.charAt(mText.length() - 1) == '"') {
            mText.deleteCharAt(mText.length() - 1);
            mText.deleteCharAt(0);
            return mTokenType = enDateTimeTokenType.String;
        }

        if (mText.charAt(0) == '[' && mText.charAt(mText.length()-1) == ']') {
            mText.deleteCharAt(mText.length() - 1);
            mText.deleteCharAt(0);
            return mTokenType = enDateTimeTokenType.Define;
        }

        if (mText.indexOf("AM") >= 0 || mText.indexOf("PM") >= 0) {
            return mTokenType = enDateTimeTokenType.AMPM;
        }

        switch (mText.charAt(0)) {
            case 'h':
            case 'H':
                return mTokenType = enDateTimeTokenType.Hour;
            case 'd':
            case 'D':
                return mTokenType = enDateTimeTokenType.Day;
            case 'm':
            case 'M':
                return mTokenType = enDateTimeTokenType.Month;
            case 'y':
            case 'Y':
                return mTokenType = enDateTimeTokenType.Year;
            case 's':
            case 'S':
                return mTokenType = enDateTimeTokenType.Second;
        }

        return mTokenType = enDateTimeTokenType.String;
    }

    /**
     * Compares the current raw text, so it must be called before getTokenType strips any
     * delimiters.
     */
    public boolean TextEqual(String text){
        return text.equals(mText.toString());
    }
}
