/*
 * Splits a JSON text file into a stream of tokens without building a tree, reading 1024 characters
 * at a time. hasNext both advances and looks one token ahead: it moves the pending lookahead into
 * the current token, then calls parseChars to find the following one, refilling the buffer from
 * the reader when a chunk runs out. next only returns the current token, so each next must be
 * preceded by exactly one hasNext, and a second hasNext skips a token. Scalar text is collected in
 * a buffer that survives chunk refills and is emitted only when a following ',', '}' or ']' ends
 * it.
 */
package com.gallarel.Excel.Json;

import com.gallarel.Data.LogManager;
import com.gallarel.Data.Utility;
import com.gallarel.Data.io.FileSystemHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;

public class JsonTokenizer implements Iterator<JsonTokenizer.JsonToken> {

    /**
     * One token, made of its type and a raw value: NUMBER keeps the numeric text as a string, and
     * STRING keeps the text without its surrounding quotes.
     */
    public class JsonToken {

        public enTokenType TOKEN_TYPE;

        private Object mValue;

        public JsonToken() {
        }

        public JsonToken(enTokenType type) {
            TOKEN_TYPE = type;
        }

        public Object getValue() {
            return mValue;
        }

        public void setValue(Object value) {
            mValue = value;
        }

        public double getDouble() {
            return Utility.ToDouble(mValue, 0);
        }

        public boolean getBoolean() {
            return Utility.ToBoolean(mValue);
        }

        /**
         * A token without a value, such as a bracket or a comma, reads as an empty string.
         */
        public String getString() {
            return mValue == null ? "" : mValue.toString();
        }
    }

    public enum enTokenType {BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT, COMMA, EMPTY}

    private BufferedReader mBufferReader = null;

    /**
     * Chunk buffer filled by each read; mReadCount holds how many of its characters are valid, and
     * mReadPos holds how far parseChars has consumed them.
     */
    private char[] mReadChars = new char[1024];

    private int mReadPos = 0;

    private int mReadCount = 0;

    /**
     * Previous character, used to tell an escaped quote from a closing one.
     */
    private char mBeforeChar = ' ';

    /**
     * Accumulates the current name or scalar text, including its quotes and any backslashes,
     * across chunk boundaries until a delimiter flushes it.
     */
    private StringBuffer mReadTextBuffer;

    /**
     * True between an opening and a closing quote, so that delimiters and whitespace are kept as
     * text.
     */
    private boolean mStartQuot = false;

    /**
     * Token handed out by next.
     */
    private JsonToken mToken = null;

    /**
     * Lookahead found by parseChars and promoted to mToken by the following hasNext.
     */
    private JsonToken mNextToken = null;

    private boolean isEOF = false;

    public JsonTokenizer(String fileName) {
        try {

            // A missing file leaves the reader and text buffer null, so the caller's first hasNext
            // fails in its general catch, logs and returns false.
            if (!FileSystemHelper.FileExists(fileName)) {
                return;
            }

            mBufferReader = new BufferedReader(new FileReader(fileName));
            mToken = null;
            mReadTextBuffer = new StringBuffer();

            // Primes the lookahead: mToken stays null and mNextToken receives the first token, so
            // the caller's first hasNext makes that token current.
            hasNext();

        } catch (IOException ex) {
            LogManager.WriteLog("JsonTokenizer(" + fileName + ")", ex);
        }
    }

    @Override
    public boolean hasNext() {

        try {

            // Promote the lookahead before searching for the next one; parseChars resets
            // mNextToken itself.
            mToken = mNextToken;
            mNextToken = null;

            // First use the characters left in the current chunk, then refill until a token is
            // found or the input ends.
            if (parseChars()) {
                return true;
            }

            if (!isEOF) {
                do {
                    try {
                        mReadCount = mBufferReader.read(mReadChars);
                        mReadPos = 0;
                    } catch (IOException e) {
                        // A read failure disposes the tokenizer and returns false, even when a
                        // current token is pending.
                        LogManager.WriteLog("JsonTokenizer.hasNext", e);
                        Dispose();
                        return false;
                    }

                    // A count below 1 means the reader reached the end; isEOF stops later calls
                    // from reading again.
                    if (mReadCount < 1) {
                        isEOF = true;
                        break;
                    }

                    if (parseChars()) {
                        return true;
                    }
                }
                while (true);
            }

            // With no lookahead left, close the reader but keep the final token so this call still
            // reports it; the next call finds mNextToken null, disposes again and returns false.
            if (mNextToken == null) {
                JsonToken last = mToken;
                Dispose();
                mToken = last;
            }

            return mToken != null;
        } catch (Exception ex) {
            // Any other failure, such as the null reader left by a missing file, is logged and
            // ends iteration.
            LogManager.WriteLog("JsonTokenizer.hasNext", ex);
            Dispose();
        }

        return false;
    }

    /**
     * Closes the reader and drops the buffer and tokens; close errors are ignored, so Dispose can
     * run repeatedly, as hasNext does at the end of input.
     */
    public void Dispose() {

        try {

            if (mBufferReader != null) {
                try {
                    mBufferReader.close();
                    mBufferReader = null;
                } catch (Exception e) {
                }
            }

            mReadChars = null;
            mBufferReader = null;
            mToken = null;
            mNextToken = null;

        } catch (Exception e) {
        }
    }

    /**
     * Scans from mReadPos to the end of the valid chunk, advancing mReadPos with each character so
     * that a later call resumes where this one stopped. It returns true as soon as it sets
     * mNextToken, and false when the chunk is used up without a token. Structural characters
     * outside quotes produce their token directly, whitespace outside quotes is dropped, and every
     * other character goes into the text buffer.
     */
    private boolean parseChars() {

        char c;
        String tmp;

        // Cleared so that a false return leaves no stale lookahead for hasNext to test.
        mNextToken = null;

        for (int i = mReadPos; i < mReadCount; i++) {

            c = mReadChars[i];
            mReadPos++;

            switch (c) {
                case '{':
                    if (mStartQuot) {
                        mReadTextBuffer.append(c);
                    } else {
                        mNextToken = new JsonToken(enTokenType.BEGIN_OBJECT);
                        return true;
                    }
                    break;
                case '}':
                    if (mStartQuot) {
                        mReadTextBuffer.append(c);
                    } else {

                        // Pending scalar text ends here: emit it as a value token first, and step
                        // mReadPos back so the same '}' is read again on the next call, now with
                        // an empty buffer, and becomes END_OBJECT. For example, the text 1} yields
                        // NUMBER "1" and then END_OBJECT.
                        if (mReadTextBuffer.length() > 0) {

                            tmp = mReadTextBuffer.toString();

                            // Classification order: quoted text becomes STRING with the quotes
                            // removed, then the literals true, false and null are matched, then
                            // numeric text becomes NUMBER in its string form; anything else is
                            // passed on as EMPTY with the raw text.
                            if (tmp.startsWith("\"") && tmp.endsWith("\"")) {
                                tmp = tmp.substring(1, tmp.length() - 1);
                                mNextToken = new JsonToken(enTokenType.STRING);
                                mNextToken.setValue(tmp);
                            } else if ("true".equals(tmp)) {
                                mNextToken = new JsonToken(enTokenType.BOOLEAN);
                                mNextToken.setValue(true);
                            } else if ("false".equals(tmp)) {
                                mNextToken = new JsonToken(enTokenType.BOOLEAN);
                                mNextToken.setValue(false);
                            } else if ("null".equals(tmp)) {
                                mNextToken = new JsonToken(enTokenType.NULL);
                            } else if (Utility.IsNumericString(tmp)) {
                                mNextToken = new JsonToken(enTokenType.NUMBER);
                                mNextToken.setValue(tmp);
                            } else {
                                mNextToken = new JsonToken(enTokenType.EMPTY);
                                mNextToken.setValue(tmp);
                            }

                            mReadTextBuffer.delete(0, mReadTextBuffer.length());
                            mReadPos--;

                            return true;
                        }

                        mNextToken = new JsonToken(enTokenType.END_OBJECT);

                        return true;
                    }
                    break;
                case '[':
                    if (mStartQuot) {
                        mReadTextBuffer.append(c);
                    } else {
                        mNextToken = new JsonToken(enTokenType.BEGIN_ARRAY);

                        return true;
                    }
                    break;
                case ']':
                    if (mStartQuot) {
                        mReadTextBuffer.append(c);
                    } else {

                        // Same flush and re-read as for '}', ending with END_ARRAY once the buffer
                        // is empty.
                        if (mReadTextBuffer.length() > 0) {

                            tmp = mReadTextBuffer.toString();

                            if (tmp.startsWith("\"") && tmp.endsWith("\"")) {
                                tmp = tmp.substring(1, tmp.length() - 1);
                                mNextToken = new JsonToken(enTokenType.STRING);
                                mNextToken.setValue(tmp);
                            } else if ("true".equals(tmp)) {
                                mNextToken = new JsonToken(enTokenType.BOOLEAN);
                                mNextToken.setValue(true);
                            } else if ("false".equals(tmp)) {
                                mNextToken = new JsonToken(enTokenType.BOOLEAN);
                                mNextToken.setValue(false);
                            } else if ("null".equals(tmp)) {
                                mNextToken = new JsonToken(enTokenType.NULL);
                                mNextToken.setValue("null");
                            } else if (Utility.IsNumericString(tmp)) {
                                mNextToken = new JsonToken(enTokenType.NUMBER);
                                mNextToken.setValue(tmp);
                            } else {
                                mNextToken = new JsonToken(enTokenType.EMPTY);
                                mNextToken.setValue(tmp);
                            }

                            mReadTextBuffer.delete(0, mReadTextBuffer.length());
                            mReadPos--;

                            return true;
                        }

                        mNextToken = new JsonToken(enTokenType.END_ARRAY);

                        return true;
                    }
                    break;
                case ',':
                    if (mStartQuot) {
                        mReadTextBuffer.append(c);
                    } else {

                        // Same flush and re-read as for '}', so the text "a", yields STRING a and
                        // then COMMA.
                        if (mReadTextBuffer.length() > 0) {

                            tmp = mReadTextBuffer.toString();

                            if (tmp.startsWith("\"") && tmp.endsWith("\"")) {
                                tmp = tmp.substring(1, tmp.length() - 1);
                                mNextToken = new JsonToken(enTokenType.STRING);
                                mNextToken.setValue(tmp);
                            } else if ("true".equals(tmp)) {
                                mNextToken = new JsonToken(enTokenType.BOOLEAN);
                                mNextToken.setValue(true);
                            } else if ("false".equals(tmp)) {
                                mNextToken = new JsonToken(enTokenType.BOOLEAN);
                                mNextToken.setValue(false);
                            } else if ("null".equals(tmp)) {
                                mNextToken = new JsonToken(enTokenType.NULL);
                            } else if (Utility.IsNumericString(tmp)) {
                                mNextToken = new JsonToken(enTokenType.NUMBER);
                                mNextToken.setValue(tmp);
                            } else {
                                mNextToken = new JsonToken(enTokenType.EMPTY);
                                mNextToken.setValue(tmp);
                            }

                            mReadTextBuffer.delete(0, mReadTextBuffer.length());
                            mReadPos--;

                            return true;
                        }

                        mNextToken = new JsonToken(enTokenType.COMMA);

                        return true;
                    }
                    break;

                case '"':

                    // The quote is always kept in the buffer so that classification can see it,
                    // and only an unescaped quote toggles the in-string state. Escape sequences
                    // are not decoded, so a backslash before a quote stays in the value.
                    if (mBeforeChar == '\\') {
                        mReadTextBuffer.append(c);
                    } else {
                        mReadTextBuffer.append(c);

                        mStartQuot = !mStartQuot;
                    }
                    break;
                case ':':
                    if (mStartQuot) {
                        mReadTextBuffer.append(c);
                    } else {
                        // Text before a colon outside quotes is a member name; its quotes are
                        // stripped if present, and an empty buffer gives a NAME with an empty
                        // value. Unlike the delimiters, the colon is consumed and not re-read.
                        mNextToken = new JsonToken(enTokenType.NAME);
                        tmp = mReadTextBuffer.toString();

                        if (tmp.startsWith("\"") && tmp.endsWith("\"")) {
                            tmp = tmp.substring(1, tmp.length() - 1);
                        }

                        mNextToken.setValue(tmp);
                        mReadTextBuffer.delete(0, mReadTextBuffer.length());

                        return true;
                    }
                    break;
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                    // Whitespace is kept only inside quotes; outside them it separates nothing and
                    // is skipped.
                    if (mStartQuot) {
                        mReadTextBuffer.append(c);
                    }
                    break;
                default:
                    mReadTextBuffer.append(c);
                    break;
            }

            // Two backslashes in a row reset the remembered character to a space, so in the text
            // "x\\" the final quote still closes the string.
            mBeforeChar = (c == '\\' && mBeforeChar == '\\') ? ' ' : c;
        }

        return false;
    }

    /**
     * Returns the token made current by the last hasNext without advancing; it is null before the
     * caller's first hasNext and after iteration ends.
     */
    @Override
    public JsonToken next() {
        return mToken;
    }
}
