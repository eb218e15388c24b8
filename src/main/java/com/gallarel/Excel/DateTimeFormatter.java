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
            // "mm" before any hour prints the month.
            if (token.getTokenType() == enDateTimeTokenType.Hour) {
                printHour = true;
            } else if (token.getTokenType() == enDateTimeTokenType.Month && printHour) {
                // the first 'm' token after an hour means minutes; later ones are months again
                token.setTokenType(enDateTimeTokenType.Minute);
                printHour = false;
            }
            sbText.append(token.getText(value, hasAmPm));
        }
        return sbText.toString();
    }
}
