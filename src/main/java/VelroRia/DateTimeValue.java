package VelroRia;

import java.time.LocalDateTime;

/**
 * A {@link DateValue} under the name the date-time functions use.
 */
public class DateTimeValue extends DateValue {

    public DateTimeValue() {
    }

    public DateTimeValue(int year, int month, int day) {
        super(year, month, day);
    }

    public DateTimeValue(int year, int month, int day, int hour, int minute, int second) {
        super(year, month, day, hour, minute, second);
    }

    DateTimeValue(LocalDateTime value) {
        super(value);
    }

    /**
     * The value a date-time argument takes when it is NULL: the current date and time.
     */
    public static DateTimeValue defaultValue() {
        // A new value is read from the clock on every call, not cached, so two NULL arguments may
        // differ.
        return new DateTimeValue();
    }
}
