package VelroRia;

import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.regex.Pattern;

/**
 * String and value helpers: tests and parsing of text, and the conversions the functions apply
 * to their arguments. Each conversion returns its default for a NULL value.
 */
public class StringUtil {

    private static final ThreadLocal<String> DEFAULT_TABLE = new ThreadLocal<>();

    /**
     * The table that unqualified columns belong to in the query being visited on this thread.
     */
    public static String getDefaultTableName() {
        return DEFAULT_TABLE.get();
    }

    public static void setDefaultTableName(String table) {
        DEFAULT_TABLE.set(table);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(String s) {
        return isNullOrEmpty(s);
    }

    /**
     * Whether the texts are equal in any case; two nulls are.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean areEqual(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean isEqual(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    /**
     * Whether the text is true, yes, on or 1; the default when it is empty.
     */
    public static boolean toBoolean(String s, boolean defaultValue) {
        if (isNullOrEmpty(s) || s.trim().isEmpty()) {
            return defaultValue;
        }
        return s.trim().matches("(?i)true|yes|on|1");
    }

    public static String toLowerCase(String s) {
        return s == null ? null : s.toLowerCase();
    }

    public static String fromBoolean(boolean value) {
        return String.valueOf(value);
    }

    public static String fromInt(int value) {
        return String.valueOf(value);
    }

    public static String intToString(int value) {
        return fromInt(value);
    }

    /**
     * A duration in milliseconds, as text.
     */
    public static String formatDuration(long millis) {
        return String.valueOf(millis);
    }

    public static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Fills ${name} in the pattern with the value of name in the name=value;... settings text
     * (names in any case); a missing value leaves it empty.
     */
    public static String applyPattern(String settings, String pattern) {
        java.util.Map<String, String> values = new java.util.HashMap<>();
        for (String pair : settings.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
            }
        }
        java.util.regex.Matcher m = Pattern.compile("\\$\\{([^}]*)\\}").matcher(pattern);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(values.getOrDefault(m.group(1).toLowerCase(), "")));
        }
        return m.appendTail(out).toString();
    }

    public static String stackTrace(Throwable e) {
        java.io.StringWriter text = new java.io.StringWriter();
        e.printStackTrace(new java.io.PrintWriter(text));
        return text.toString();
    }

    /**
     * Makes the folders a file is to be written in.
     */
    public static void prepareFile(String path) throws java.io.IOException {
        java.nio.file.Path parent = java.nio.file.Paths.get(path).toAbsolutePath().getParent();
        if (parent != null) {
            java.nio.file.Files.createDirectories(parent);
        }
    }

    public static String readFile(String path) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static void writeFile(String content, String path, boolean append) throws java.io.IOException {
        java.nio.file.Files.write(java.nio.file.Paths.get(path), content.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE,
                append ? java.nio.file.StandardOpenOption.APPEND : java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * The text in Unicode canonical composed form (NFC).
     */
    public static String normalize(String s) {
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    public static String replace(String s, String from, String to) {
        return s == null ? null : s.replace(from, to);
    }

    /**
     * Every token between the separators, empty ones included.
     */
    public static String[] split(String s, char separator) {
        return s.split(Pattern.quote(String.valueOf(separator)), -1);
    }

    public static int parseInt(String s, int defaultValue) throws QueryException {
        if (isNullOrEmpty(s) || s.trim().length() == 0) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw ErrorFactory.create("Format", "The value {0} is not an integer.", new Object[] { s });
        }
    }

    public static double parseDouble(String s, double defaultValue) throws QueryException {
        if (isNullOrEmpty(s) || s.trim().length() == 0) {
            return defaultValue;
        }
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            throw ErrorFactory.create("Format", "The value {0} is not a number.", new Object[] { s });
        }
    }

    public static double toDouble(Object value, double defaultValue) throws QueryException {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return value == null ? defaultValue : parseDouble(value.toString(), defaultValue);
    }

    public static int toInt(Object value, int defaultValue) throws QueryException {
        return (int) toDouble(value, defaultValue);
    }

    public static int asInt(Object value, int defaultValue) throws QueryException {
        return toInt(value, defaultValue);
    }

    public static String toText(Object value, String defaultValue) {
        return value == null ? defaultValue : value.toString();
    }

    public static String asString(Object value, String defaultValue) {
        return toText(value, defaultValue);
    }

    /**
     * A new date of the value: a date or time object, or text as yyyy-MM-dd with an optional time.
     */
    public static DateValue toDate(Object value, DateValue defaultValue) throws QueryException {
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof DateValue) {
            return new DateValue(((DateValue) value).value);
        }
        if (value instanceof java.sql.Date) {
            return new DateValue(((java.sql.Date) value).toLocalDate().atStartOfDay());
        }
        if (value instanceof java.util.Date) {
            return new DateValue(LocalDateTime.ofInstant(((java.util.Date) value).toInstant(), ZoneId.systemDefault()));
        }
        if (value instanceof LocalDateTime) {
            return new DateValue((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return new DateValue(((LocalDate) value).atStartOfDay());
        }
        String text = value.toString().trim().replace('T', ' ');
        try {
            if (text.length() <= 10) {
                return new DateValue(LocalDate.parse(text).atStartOfDay());
            }
            return new DateValue(LocalDateTime.parse(text.replace(' ', 'T')));
        } catch (java.time.format.DateTimeParseException e) {
            throw ErrorFactory.create("Format", "The value {0} is not a date.", new Object[] { value });
        }
    }

    public static DateValue convert(Object value, DateValue defaultValue) throws QueryException {
        return toDate(value, defaultValue);
    }
}
