/*
 * Formats one fixed calendar, 5 March 2024 at 15:07:09, with DateTimeFormatter.getFormatText and
 * Excel-style patterns. "mm" means minutes after an hour token and month elsewhere. "hh" gives a
 * 24-hour clock unless "AM/PM" is present. Quoted text is copied, and a bracketed "[$-409]"
 * section writes nothing. The last test checks that DateTimeFormatTokenizer splits "yyMMdd" into
 * year, month and day tokens.
 */
package com.gallarel.Excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

public class DateTimeFormatterTest {

    /**
     * GregorianCalendar months are 0-based, hence Calendar.MARCH rather than 3.
     */
    private static final Calendar DATE = new GregorianCalendar(2024, Calendar.MARCH, 5, 15, 7, 9);

    @Test
    public void dateFormatAppliedToDate() {
        assertEquals("2024-03-05", DateTimeFormatter.getFormatText(DATE, "yyyy-MM-dd"));
        // "MMM" gives the short English month name, "d" no padding and "yy" two digits.
        assertEquals("Mar 5, 24", DateTimeFormatter.getFormatText(DATE, "MMM d, yy"));
        assertEquals("March", DateTimeFormatter.getFormatText(DATE, "MMMM"));
    }

    @Test
    public void minutesAfterHourAndTwelveHourClock() {
        assertEquals("15:07:09", DateTimeFormatter.getFormatText(DATE, "hh:mm:ss"));
        // With AM/PM, hour 15 becomes 3 PM and "h" leaves it unpadded.
        assertEquals("3:07 PM", DateTimeFormatter.getFormatText(DATE, "h:mm AM/PM"));
    }

    @Test
    public void hoursPaddedTwelveHourNoonAndMonthAfterMinutes() {
        Calendar morning = new GregorianCalendar(2024, Calendar.MARCH, 5, 9, 7, 9);
        Calendar noon = new GregorianCalendar(2024, Calendar.MARCH, 5, 12, 30, 0);
        assertEquals("09:07", DateTimeFormatter.getFormatText(morning, "hh:mm"));
        assertEquals("12:30 PM", DateTimeFormatter.getFormatText(noon, "h:mm AM/PM"));
        // Hour 0 with AM/PM prints as 12 AM, not 00.
        assertEquals("12:30 AM", DateTimeFormatter.getFormatText(new GregorianCalendar(2024, Calendar.MARCH, 5, 0, 30, 0), "hh:mm AM/PM"));
        assertEquals("09:07 05/03/2024", DateTimeFormatter.getFormatText(morning, "hh:mm dd/MM/yyyy"));
    }

    @Test
    public void quotedTextAndBracketSections() {
        assertEquals("Day 05", DateTimeFormatter.getFormatText(DATE, "\"Day \"dd"));
        // No hour precedes "mm" here, so it is the month, March giving 03.
        assertEquals("03", DateTimeFormatter.getFormatText(DATE, "[$-409]mm"));
    }

    @Test
    public void tokenizerSplitsLetterRuns() {
        DateTimeFormatTokenizer tokenizer = new DateTimeFormatTokenizer("yyMMdd");
        assertEquals(enDateTimeTokenType.Year, tokenizer.next().getTokenType());
        DateTimeFormatToken month = tokenizer.next();
        assertEquals(enDateTimeTokenType.Month, month.getTokenType());
        // The false flag asks for the token's plain text, the two-digit month.
        assertEquals("03", month.getText(DATE, false));
        assertEquals(enDateTimeTokenType.Day, tokenizer.next().getTokenType());
        assertEquals(false, tokenizer.hasNext());
    }
}
