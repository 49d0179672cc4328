package VelroRia;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * A date and time that the functions read and move; months and days count from 1.
 */
public class DateValue {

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
        value = value.plusMonths(months);
    }

    public void addYears(int years) {
        value = value.plusYears(years);
    }

    public Date toJavaDate() {
        return Date.from(value.atZone(ZoneId.systemDefault()).toInstant());
    }

    @Override
    public String toString() {
        return value.toString().replace('T', ' ');
    }
}
