package abs.ra.util;

import abs.ra.RaLog;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.Locale;

public class ABSDateUtils {
    private static final String TAG = ABSDateUtils.class.getName();
    public static final String DAY_NAME_SHORT_OF_THE_WEEK_PATTERN = "EEE";
    public static final String MONTH_DAY = "MM/dd";

    public static final String EXPORT_DB_FORMAT=  "yyyyMMdd_HHmmss";
    public static final String HOURS_MINUTES = "HH:mm";
    public static final String HOURS_MINUTES_SECONDS = "HH:mm:ss";
    public static final String MOBILE_DATE_PATTERN = "yyyyMMdd";
    public static final String MOBILE_DATE_TIME_PATTERN = "yyyyMMddHHmmss";
    public static final int EQUALS_DATE = 0;
    public static final int GREATER_DATE = 1;
    public static final int LOWER_DATE = -1;
    public final static DateTimeFormatter databaseTimestampFormat = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private static LocalDate absLocalDateMax = LocalDate.of(2099, Month.DECEMBER, 31);
    private static LocalDateTime absLocalDateTimeMAX = LocalDateTime.of(2099, Month.DECEMBER, 31, 0,0,0,0);

    private ABSDateUtils() {
    }

    /**
     * it extracts the current date and time (~ system time) and converts it into UTC TimeZone and returns its long value
     *
     * @return current date and time on UTC in LONG format
     */
    public static long getLocalDateTimeUTC() {
        final ZonedDateTime systemDateTimeUTC = ZonedDateTime.now(ZoneId.systemDefault()).withZoneSameInstant(ZoneId.of("UTC"));
        final DateTimeFormatter dateTimeUTCFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        final String formatDateUTC = systemDateTimeUTC.format(dateTimeUTCFormatter);
        return Long.parseLong(formatDateUTC);
    }

    /**
     * @param dateLong maybe 0L by definition
     * @return a LocalDateTime converted from UTC time (input value) to LOCAL time, or NULL if input value is 0 or -999
     */
    public static LocalDateTime fromLongUtcToLocalDateTime(final long dateLong) {
        LocalDateTime localDateTimeSys = null;
        if (dateLong != 0L && dateLong != -999L) {
            final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
            final LocalDateTime localDateTimeUTC = LocalDateTime.parse(String.valueOf(dateLong), dateTimeFormatter);
            final ZonedDateTime zonedDateTimeUTC = localDateTimeUTC.atZone(ZoneId.of("UTC"));
            final ZonedDateTime zonedDateTimeSystem = zonedDateTimeUTC.withZoneSameInstant(ZoneId.systemDefault());
            localDateTimeSys = zonedDateTimeSystem.toLocalDateTime();
        }
        return localDateTimeSys;
    }

    public static long fromLocalDateToLocalDateTimeLong(final LocalDateTime localDateTime) {
        ZonedDateTime zonedDateTimeSys = localDateTime.atZone(ZoneId.systemDefault());
        ZonedDateTime zonedDateTimeUTC = zonedDateTimeSys.withZoneSameInstant(ZoneId.of("UTC"));
        final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String dateTimeString = zonedDateTimeUTC.format(dateTimeFormatter);

        return Long.parseLong(dateTimeString);
    }

    public static LocalDate fromLongToLocateDate(final long dateLong) {
        final DateTimeFormatter dateTimeFormatterSys = DateTimeFormatter.ofPattern("yyyyMMdd");
        return LocalDate.parse(String.valueOf(dateLong), dateTimeFormatterSys);
    }

    public static LocalDate fromDateToLocalDate(final Date date) {
        return LocalDate.of(date.getYear() + 1900, date.getMonth() + 1, date.getDate());
    }

    public static java.util.Date fromLocalDateToDate(final LocalDate date) {
        return new java.util.Date(date.getYear() - 1900, date.getMonthValue() - 1, date.getDayOfMonth());
    }

    public static LocalDateTime fromTimestampToLocalDateTime(final Timestamp timestamp) {
        return LocalDateTime.of(timestamp.getYear() + 1900, timestamp.getMonth() + 1, timestamp.getDate(), timestamp.getHours(), timestamp.getMinutes(), timestamp.getSeconds(), timestamp.getNanos());
    }

    public static Timestamp fromLocalDateTimeToTimestamp(final LocalDateTime localDateTime) {
        return new Timestamp(localDateTime.getYear() - 1900, localDateTime.getMonthValue() - 1, localDateTime.getDayOfMonth(),
                localDateTime.getHour(), localDateTime.getMinute(), localDateTime.getSecond(), localDateTime.getNano());

    }

    /**
     * returns the "Short Name" of a day-of-week
     *
     * @param date the day that wants to be transformed
     * @return string of the day name. (For example, MON(onday), THU(rsday) and so on.)
     */
    public static String getDayNameShortOfWeek(final LocalDate date) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DAY_NAME_SHORT_OF_THE_WEEK_PATTERN);
        return date.format(formatter);
    }

    /**
     * formats a LocalDate to a long number
     *
     * @param localDate date representation to be converted to long
     * @return the date as a number
     */
    public static long formatLocalDateToLong(final LocalDate localDate) {
        final DateTimeFormatter dateTimeFormatterSys = DateTimeFormatter.ofPattern("yyyyMMdd");
        return Long.parseLong(localDate.format(dateTimeFormatterSys));
    }

    public static String formatTimeHoursMinutes(LocalTime time) {
        DateTimeFormatter dateTimeFormatterSys = DateTimeFormatter.ofPattern(HOURS_MINUTES);
        return time.format(dateTimeFormatterSys);
    }

    public static String formatDateMonthDay(LocalDate date) {
        final DateTimeFormatter dateTimeFormatterSys = DateTimeFormatter.ofPattern(ABSDateUtils.MONTH_DAY);
        return date.format(dateTimeFormatterSys);
    }

    public static String formatHoursMintuesSeconds(LocalDateTime localDateTime) {
        final DateTimeFormatter dateTimeFormatterSys = DateTimeFormatter.ofPattern("HH:mm:ss");
        return localDateTime.format(dateTimeFormatterSys);
    }

    public static String formatCurrentTimeUsingDeviceSettings(Context context, LocalDateTime localDateTime) {
        String returnString = "";
        try {
            // add 24 or 12 hour time format
            returnString = " " + localDateTime.format(DateTimeFormatter.ofPattern(
                    ((SimpleDateFormat) DateFormat.getTimeFormat(context)).toPattern()));

        } catch (Exception e) {
            RaLog.e(TAG, e);
        }
        return returnString;
    }

    /**
     * formats the date, and optionally the time, using the device date and time settings
     *
     * @param context
     * @param localDateTime
     * @param includeTime
     * @return the formatted text, or an empty string if localDateTime is null
     */
    public static String formatDateUsingDeviceSettings(Context context, LocalDateTime localDateTime, boolean includeTime) {
        String returnString = "";

        if (localDateTime != null) {
            try {
                // this formats the date based on user locale
                final String sysDateFormat = Settings.System.getString(context.getContentResolver(), Settings.System.DATE_FORMAT);

                if (TextUtils.isEmpty(sysDateFormat)) {
                    returnString = localDateTime.format(DateTimeFormatter.ofPattern(((SimpleDateFormat) DateFormat.getDateFormat(context)).toPattern()));
                } else {

                    returnString = localDateTime.format(DateTimeFormatter.ofPattern(sysDateFormat));
                }

                // add 24 or 12 hour time format
                if (includeTime) {
                    returnString += " " + localDateTime.format(DateTimeFormatter.ofPattern(
                            ((SimpleDateFormat) DateFormat.getTimeFormat(context)).toPattern()));
                }

            } catch (Exception e) {
                RaLog.e(TAG, e);
            }
        }
        return returnString;
    }

    /**
     * It creates a "long" number from today's date
     *
     * @return today date as LONG number (based on system date)
     */
    public static long formatLocalDateLong() {
        final LocalDate localDate = LocalDate.now();
        final DateTimeFormatter dateTimeFormatterSys = DateTimeFormatter.ofPattern("yyyyMMdd");

        String retString = localDate.format(dateTimeFormatterSys);
        return Long.parseLong(retString);
    }

    public static String fromLocalDateToString(final LocalDate localDate) {
        if (localDate == null) {
            return "";
        }
        return "" + localDate.getYear() + localDate.getMonthValue() + localDate.getDayOfMonth();
    }

    public static long fromLocalDateToLong(final LocalDate localDate) {
        if (localDate == null) {
            return -999L;
        }
        if (!Utils.useDateTimeAPI()) {
            return Utils.fromDateToLongOld(ABSDateUtils.fromLocalDateToDate(localDate));
        }
        return formatLocalDateToLong(localDate);
    }

    public static long getLocalDateLong() {
        if (!Utils.useDateTimeAPI())
            // Old TimeStamp Formatter Calendar
            return Utils.getSysDateLongOld();

        return formatLocalDateLong();
    }

    public static LocalDate fromLongToLocalDate(final long longDate) {
        if (!Utils.useDateTimeAPI())
            return ABSDateUtils.fromDateToLocalDate(Utils.fromLongToDateOld(longDate));

        return fromLongToLocateDate(longDate);
    }

    public static LocalDateTime getLocalDateTime() {
        // Return always local/system timezone
        return LocalDateTime.now();
    }

    public static LocalDate getLocalDate(){
        return LocalDate.now();
    }

    public static long fromLocalDateTimeToLong(final LocalDateTime localDateTime) {
        if (!Utils.useDateTimeAPI()) {
            return Utils.fromTimestampToLongOld(fromLocalDateTimeToTimestamp(localDateTime));
        }
        return fromLocalDateToLocalDateTimeLong(localDateTime);
    }

    public static LocalDateTime fromLongToLocalDateTime(final long longDate) {
        if (!Utils.useDateTimeAPI()) {
            return ABSDateUtils.fromTimestampToLocalDateTime(Utils.fromLongToTimestampOld(longDate));
        }
        return fromLongUtcToLocalDateTime(longDate);
    }

    /**
     * It creates a "long" number from the current date and time
     *
     * @return a long fully including time (date, hours, mins, secs)
     */
    public static long getLocalDateTimeLong() {
        if (!Utils.useDateTimeAPI())
            // Old TimeStamp Formatter Calendar
            return Utils.getTsLongOldTimeFormat();

        return getLocalDateTimeUTC();
    }

    public static long getMaxDateLong() {
        if (!Utils.useDateTimeAPI())
            return Utils.getMaxDateLongOld();

        return formatLocalDateToLong(ABSDateUtils.getAbsLocalDateMax());
    }


    public static String formatMonthDayYearTimeFormat(long timeInMillis) {
        String txtDate = "";

        if (Utils.useDateTimeAPI()) {
            // 1st parse to LocalDateTime
            LocalDateTime utcDate = LocalDateTime.parse(String.valueOf(timeInMillis), ABSDateUtils.databaseTimestampFormat);
            ZonedDateTime zonedDateTimeUTC = utcDate.atZone(ZoneId.of("UTC"));
            ZonedDateTime zonedDateTimeSys = zonedDateTimeUTC.withZoneSameInstant(ZoneId.systemDefault());
            txtDate = zonedDateTimeSys.format(Utils.getDateTimeFormatter("MMM dd, yyyy h:mm a"));
        } else {
            // Old TimeStamp Formatter Calendar
            txtDate = Utils.formatMonthDayYearTimeFormatOld(Utils.fromLongToTimestampOld(timeInMillis));
        }
        return txtDate;
    }

    public static LocalDate getAbsLocalDateMax() {
        return absLocalDateMax;
    }

    public static LocalDateTime getAbsLocalDateTimeMAX() {
        return absLocalDateTimeMAX;
    }

    public static int getWeekNumber(final LocalDate localDate, Locale locale) {
        final WeekFields weekFields = WeekFields.of(locale);
        return localDate.get(weekFields.weekOfWeekBasedYear());
    }

    public static int getWeekNumber(final LocalDate localDate) {
        return getWeekNumber(localDate, Locale.getDefault());
    }

}
