package VelroRia;

import java.time.format.DateTimeFormatter;

/**
 * The helpers of {@link StringUtil}, and the connection's date format that writes dates as text.
 */
public class DateConverter extends StringUtil {

    private final DateTimeFormatter formatter;

    public DateConverter(String pattern) {
        // An invalid pattern throws IllegalArgumentException here at construction, not later when
        // formatting.
        this.formatter = DateTimeFormatter.ofPattern(pattern);
    }

    public String format(DateValue date) {
        return formatter.format(date.value);
    }

    public String convert(DateValue date) {
        return format(date);
    }
}
