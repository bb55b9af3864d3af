/*
 * Checks Period parsing of "count unit" text, its equality and printing, the rejection of
 * malformed text, and overflow of the millisecond value.
 */
package com.melrelix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class PeriodTest
{
    @Test
    void parsesGoodText()
    {
        // 15 minutes is 15 × 60,000 = 900,000 milliseconds. Units are case-insensitive, and a
        // count of 1 prints the singular unit.
        Period period = new Period("15 minutes");

        assertEquals(15, period.getValue());
        assertEquals(Period.Unit.MINUTE, period.getUnit());
        assertEquals(15 * 60_000L, period.getMilliseconds());
        assertEquals("15 minutes", period.toString());
        assertEquals(new Period(1, Period.Unit.HOUR), new Period("1 Hour"));
        assertEquals(new Period(5, Period.Unit.DAY), new Period("5", Period.Unit.DAY));
        assertEquals("1 second", new Period(1, Period.Unit.SECOND).toString());
    }

    @Test
    void refusesBadText()
    {
        // "99999999999" is larger than Integer.MAX_VALUE (2,147,483,647), so it is refused like
        // the malformed texts.
        for (String text : new String[] {"", "5", "1 fortnight", "-1 minute", "1.5 hours", "minutes 5", "99999999999 seconds"})
            assertThrows(IllegalArgumentException.class, () -> new Period(text), text);
    }

    @Test
    void aPeriodTooLongForMillisecondsIsNotPositive()
    {
        // Integer.MAX_VALUE years in milliseconds is beyond the range of a long. The test requires
        // only that the result is not positive.
        assertEquals(true, new Period(Integer.MAX_VALUE, Period.Unit.YEAR).getMilliseconds() <= 0);
    }
}
