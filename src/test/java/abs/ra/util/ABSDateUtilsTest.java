/*
 * Checks that dates and times written as yyyyMMdd or yyyyMMddHHmmss longs read back unchanged,
 * with the default time zone fixed where the result depends on it.
 */
package abs.ra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

/** The restored date patterns: what the app writes as a date long reads back as the same date and time. */
public class ABSDateUtilsTest {

    /**
     * Captured when the test object is built, so the After method can undo the JVM-wide default
     * zone that the UTC test changes.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void utcDateTimeLongReadsBackAsSameLocalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        LocalDateTime when = LocalDateTime.of(2026, 12, 18, 23, 45, 10);
        long utc = ABSDateUtils.fromLocalDateToLocalDateTimeLong(when);
        // Chicago is UTC-6 in December, so 23:45:10 on 18 Dec local time becomes 05:45:10 on 19
        // Dec UTC, and the date rolls over.
        assertEquals(20261219054510L, utc);
        assertEquals(when, ABSDateUtils.fromLongUtcToLocalDateTime(utc));
        // A long that is not a valid date gives null rather than an exception.
        assertNull(ABSDateUtils.fromLongUtcToLocalDateTime(-999L));
    }

    @Test
    public void localDateAndTimestampLongsReadBack() {
        LocalDate day = LocalDate.of(2026, 2, 28);
        assertEquals(20260228L, ABSDateUtils.formatLocalDateToLong(day));
        assertEquals(day, ABSDateUtils.fromLongToLocateDate(20260228L));

        Timestamp stamp = Timestamp.valueOf("2026-02-28 07:05:09");
        long local = Utils.fromTimestampToLongOld(stamp);
        assertEquals(20260228070509L, local);
        assertEquals(stamp, Utils.fromLongToTimestampOld(local));
        // Chains LocalDate to Date, Date to long, long back to Date and Date back to LocalDate;
        // the day must survive each step.
        assertEquals(day, ABSDateUtils.fromDateToLocalDate(Utils.fromLongToDateOld(Utils.fromDateToLongOld(ABSDateUtils.fromLocalDateToDate(day)))));
    }
}
