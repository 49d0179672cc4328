package VelroRia;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * A date and time that the functions read and move; months and days count from 1.
 */
public class DateValue {

    /**
     * The add methods replace this value rather than change it, since LocalDateTime is immutable.
     */
    LocalDateTime value;

    /**
     * The current date and time.
     */
    public DateValue() {
        this(LocalDateTime.now());
    }

    public DateValue(int year, int month, int day) {
        this(year, month, day, 0, 0, 0);
    }

    public DateValue(int year, int month, int day, int hour, int minute, int second) {
        // Out-of-range fields, such as month 13 or day 30 in February, throw DateTimeException.
        this(LocalDateTime.of(year, month, day, hour, minute, second));
    }

    DateValue(LocalDateTime value) {
        this.value = value;
    }

    public static DateValue now() {
        return new DateValue();
    }

    public int getYear() {
        return value.getYear();
    }

    public int getMonth() {
        return value.getMonthValue();
    }

    public int getDay() {
        return value.getDayOfMonth();
    }

    public int getMinute() {
        return value.getMinute();
    }

    public void addDays(int days) {
        value = value.plusDays(days);
    }

    public void addMonths(int months) {
        // The day is clamped to the month's end, so the 31st plus one month in a 30-day month
        // gives the 30th.
        value = value.plusMonths(months);
    }

    public void addYears(int years) {
        value = value.plusYears(years);
    }

    /**
     * Reads a date from text, as {@link StringUtil#toDate} reads it.
     *
     * @param utc Whether the text is in UTC; the value keeps the time as written either way.
     * @param lenient Whether text that is no date gives the current date instead of an error.
     */
    public static DateValue parse(String text, boolean utc, boolean lenient) throws QueryException {
        try {
            return StringUtil.toDate(text, null);
        } catch (QueryException e) {
            if (lenient) {
                return new DateValue();
            }
            throw e;
        }
    }

    /**
     * The date written with the pattern (java.time), or ISO when the pattern is empty.
     */
    public String format(String pattern) {
        // An invalid pattern throws IllegalArgumentException.
        return StringUtil.isNullOrEmpty(pattern) ? toString() : java.time.format.DateTimeFormatter.ofPattern(pattern).format(value);
    }

    public Date toJavaDate() {
        // The date-time is read in the system's default time zone.
        return Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public String toString() {
        // This is ISO-8601 text with a space in place of T; the seconds are left out when they are
        // zero.
        return value.toString().replace('T', ' ');
    }
}
