package com.gallarel.Excel;

import java.util.Calendar;

public class DateTimeFormatter {
    public static String getFormatText(Calendar value, String fmt) {
        DateTimeFormatTokenizer tokenlizer = new DateTimeFormatTokenizer(fmt);
        DateTimeFormatToken token = null;
        StringBuffer sbText = new StringBuffer();
        boolean printHour = false;
        // Only the exact text "AM/PM" switches hours to 12-hour form.
        boolean hasAmPm = fmt.indexOf("AM/PM") >= 0;
        while (tokenlizer.hasNext()) {
            token = tokenlizer.next();
            if (token == null) break;
            // printHour is never reset, so "MM" after "hh" also prints minutes, while "mm" before
            // any hour prints the month.
            if (token.getTokenType() == enDateTimeTokenType.Hour) {
                printHour = true;
            } else if (token.getTokenType() == enDateTimeTokenType.Month && printHour) {
                // once an hour has been printed, 'm' tokens mean minutes
                token.setTokenType(enDateTimeTokenType.Minute);
            }
            sbText.append(token.getText(value, hasAmPm));
        }
        return sbText.toString();
    }
}
