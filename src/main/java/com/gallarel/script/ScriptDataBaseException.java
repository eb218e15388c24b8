/*
 * Exception whose text is a fixed server-error prefix plus the caller's message, optionally
 * extended by the inner exception's message.
 */
package com.gallarel.script;

import com.gallarel.common.XMatrix;

public class ScriptDataBaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public ScriptDataBaseException() {
    }

    private String mMessage = "";

    /**
     * The inner message is added only when inner is non-null and XMatrix.DEBUG is 3. Otherwise
     * "[ExecuteDML]" yields just the prefix, a newline and "[ExecuteDML]".
     */
    public ScriptDataBaseException(String message, Exception inner) {
        super("An error occurred while processing in server.\n" + message);
        String msg = "An error occurred while processing in server.\n" + message;
        if (inner != null && XMatrix.DEBUG == 3) {
            msg += "\n" + inner.getLocalizedMessage();
        }
        this.mMessage = msg;
    }

    /**
     * Both this and toString return the built text, including any inner detail.
     */
    @Override
    public String getMessage() {
        return this.mMessage;
    }

    @Override
    public String toString() {
        return this.mMessage;
    }

}
