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

    /**
     * Kept per thread, so queries on different threads never see each other's table. A value stays
     * on its thread until it is set again.
     */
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
        // Every equals, same or areEqual helper in this class comes here, so all of them ignore
        // case.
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
    public static boolean parseBoolean(String s, boolean defaultValue) {
        return toBoolean(s, defaultValue);
    }

    /**
     * Each text trimmed.
     */
    public static String[] trimAll(String[] values) {
        String[] trimmed = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Null entries stay null in the result.
            trimmed[i] = values[i] == null ? null : values[i].trim();
        }
        return trimmed;
    }

    public static boolean toBoolean(String s, boolean defaultValue) {
        // Null, empty or blank text gives the default. Any other text outside the list is false,
        // so "2" and "y" are false.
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
        // '&' must go first, or the '&' of the entities added after it would be escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Fills ${name} in the pattern with the value of name in the name=value;... settings text
     * (names in any case); a missing value leaves it empty.
     */
    public static String applyPattern(String settings, String pattern) {
        java.util.Map<String, String> values = new java.util.HashMap<>();
        // Pairs without a name or without '=' are skipped. A value may contain '=' but never ';'.
        // A repeated name keeps its last value.
        for (String pair : settings.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq).trim().toLowerCase(), pair.substring(eq + 1).trim());
            }
        }
        java.util.regex.Matcher m = Pattern.compile("\\$\\{([^}]*)\\}").matcher(pattern);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // quoteReplacement makes '$' and '\' in values literal text instead of group
            // references.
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
        // toAbsolutePath gives even a bare file name a parent, the working folder. Folders that
        // already exist are left as they are.
        java.nio.file.Path parent = java.nio.file.Paths.get(path).toAbsolutePath().getParent();
        if (parent != null) {
            java.nio.file.Files.createDirectories(parent);
        }
    }

    public static java.nio.charset.Charset toCharset(String name) {
        // An unknown or malformed name makes forName throw.
        return java.nio.charset.Charset.forName(name.trim());
    }

    public static byte[] toBytes(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public static java.io.InputStream toInputStream(String s) {
        return new java.io.ByteArrayInputStream(toBytes(s));
    }

    /**
     * CSV content given as text, as a stream of its UTF-8 bytes.
     */
    public static java.io.InputStream contentToStream(String content) {
        return toInputStream(content);
    }

    public static java.io.InputStream toStream(String s, String charset) {
        return new java.io.ByteArrayInputStream(s.getBytes(toCharset(charset)));
    }

    /**
     * The text the reader gives, as a stream of its bytes in the charset.
     */
    public static java.io.InputStream toStream(java.io.Reader reader, String charset) throws QueryException {
        StringBuilder text = new StringBuilder();
        char[] chunk = new char[8192];
        // The reader is closed in every case, failure included.
        try (java.io.Reader in = reader) {
            for (int n; (n = in.read(chunk)) > 0;) {
                text.append(chunk, 0, n);
            }
        } catch (java.io.IOException e) {
            throw ErrorFactory.wrap(e);
        }
        return toStream(text.toString(), charset);
    }

    public static byte[] readAll(java.io.InputStream input) throws QueryException {
        try {
            return input.readAllBytes();
        } catch (java.io.IOException e) {
            throw ErrorFactory.wrap(e);
        }
    }

    public static String decode(byte[] bytes, java.nio.charset.Charset charset) {
        return new String(bytes, charset);
    }

    public static String toBase64(byte[] bytes) {
        return java.util.Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * The text's UTF-8 bytes in base64.
     */
    public static String encode(String s) {
        return toBase64(toBytes(s));
    }

    public static String readFile(String path) throws java.io.IOException {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), java.nio.charset.StandardCharsets.UTF_8);
    }

    public static void writeFile(String content, String path, boolean append) throws java.io.IOException {
        // Without append an existing file is truncated, and CREATE makes a missing one. Parent
        // folders are not made here.
        java.nio.file.Files.write(java.nio.file.Paths.get(path), content.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE,
                append ? java.nio.file.StandardOpenOption.APPEND : java.nio.file.StandardOpenOption.TRUNCATE_EXISTING);
    }


    public static boolean equals(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean sameText(String a, String b) {
        return equalsIgnoreCase(a, b);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isTrue(String s) {
        return toBoolean(s, false);
    }

    public static String valueOf(boolean value) {
        return String.valueOf(value);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String defaultIfEmpty(String s, String defaultValue) {
        return isNullOrEmpty(s) ? defaultValue : s;
    }

    /**
     * The first of the values that is not empty, or null.
     */
    public static String coalesce(String... values) {
        for (String value : values) {
            if (!isNullOrEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    public static boolean arrayContains(String[] values, String value) {
        for (String v : values) {
            if (equalsIgnoreCase(v, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The parts of the text between the separators, empty ones included.
     */
    public static String[] split(String s, String separator) {
        // Pattern.quote takes the separator literally (".", "|"), and limit -1 keeps trailing
        // empties: "a,," gives "a", "", "".
        return s.split(Pattern.quote(separator), -1);
    }

    public static String[] splitOn(String s, String separator) {
        return split(s, separator);
    }

    /**
     * The parts of the text between the separators, trimmed when asked, empty ones left out when asked.
     */
    public static String[] split(String s, boolean trim, String separator, boolean skipEmpty) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        for (String part : split(s, separator)) {
            String p = trim ? part.trim() : part;
            // Emptiness is tested after trimming, so with both flags blank parts are dropped too.
            if (!(skipEmpty && p.isEmpty())) {
                parts.add(p);
            }
        }
        return parts.toArray(new String[0]);
    }

    public static String join(String separator, java.util.List<String> values) {
        return String.join(separator, values);
    }

    public static String format(String pattern, String arg) {
        return ErrorFactory.format(pattern, arg);
    }

    public static String format(String pattern, String[] args) {
        return formatArgs(pattern, args);
    }

    public static String formatArgs(String pattern, String[] args) {
        return ErrorFactory.format(pattern, (Object[]) args);
    }

    public static String getMessage(Throwable e) {
        return ErrorFactory.getMessage(e);
    }

    public static String messageOf(Throwable e) {
        return getMessage(e);
    }

    /**
     * Whether the message is the one expected (in any case), or with partial, contains it.
     */
    public static boolean matchesMessage(String message, String expected, boolean partial) {
        // expected must not be null. A null message never matches.
        return message != null && (partial ? message.toLowerCase().contains(expected.toLowerCase()) : message.equalsIgnoreCase(expected));
    }

    /**
     * The text as a lookup key: trimmed, in lower case.
     */
    public static String toKey(String s) {
        return s == null ? null : s.trim().toLowerCase();
    }

    public static String normalizeKey(String s) {
        return toKey(s);
    }

    /**
     * A name without the [brackets], "quotes" or `backquotes` around it.
     */
    public static String normalizeName(String s) {
        // The first and last characters are dropped whenever the first is an opener; the last is
        // not checked. Doubled closers inside stay doubled, so [a]]b] gives a]]b.
        if (s != null && s.length() > 1 && "[\"`".indexOf(s.charAt(0)) >= 0) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /**
     * The text with its runs of white space made single spaces.
     */
    public static String normalizeText(String s) {
        // Runs include tabs and line breaks, so a multi-line query becomes one line.
        return s == null ? null : s.trim().replaceAll("\\s+", " ");
    }

    public static String cleanQuery(String s) {
        return normalizeText(s);
    }

    public static String normalizeUrl(String url, boolean stripTrailingSlash) {
        String u = url.trim();
        return stripTrailingSlash && u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    public static String stripTrailing(String s, String suffix) {
        return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
    }

    /**
     * The part after the last dot.
     */
    public static String simpleName(String s) {
        // With no dot the whole text is kept, since lastIndexOf gives -1.
        return s.substring(s.lastIndexOf('.') + 1);
    }

    /**
     * The name, or the name with the first number that makes it unused; it is then marked used.
     */
    public static String makeUnique(java.util.Set<String> used, String name, boolean ignoreCase) {
        String unique = name;
        // Tries name, name1, name2 and so on: with a and a1 used, a gives a2. With ignoreCase the
        // set holds lower-case forms, but the returned name keeps its case.
        for (int i = 1; used.contains(ignoreCase ? unique.toLowerCase() : unique); i++) {
            unique = name + i;
        }
        used.add(ignoreCase ? unique.toLowerCase() : unique);
        return unique;
    }

    public static String[] sortedKeys(java.util.Map<?, ?> map, boolean ascending) {
        String[] keys = new String[map.size()];
        int i = 0;
        for (Object key : map.keySet()) {
            keys[i++] = String.valueOf(key);
        }
        // Keys compare as text, so "10" sorts before "9".
        java.util.Arrays.sort(keys, ascending ? java.util.Comparator.naturalOrder() : java.util.Comparator.reverseOrder());
        return keys;
    }

    /**
     * The text made fit to stand in a JSON string, without the quotes: quotes not yet escaped get
     * their backslash, line breaks and tabs their escapes; SAQL kept escaped stays as it is.
     */
    public static String escapeJson(String s) {
        // A quote already behind a backslash is left alone: a"b gives a\"b, and a\"b stays as it
        // is.
        return s.replaceAll("(?<!\\\\)\"", "\\\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
    }

    public static String quoteJson(String s) {
        return new com.google.gson.JsonPrimitive(s).toString();
    }

    public static boolean fileExists(String path) {
        return new java.io.File(path).isFile();
    }

    public static boolean isFile(String path) {
        return fileExists(path);
    }

    public static boolean isDirectory(String path) {
        return new java.io.File(path).isDirectory();
    }

    /**
     * Whether a location is a folder, which the files named after tables are found in.
     */
    public static boolean isRelativePath(String path) {
        // True only for a path that names an existing folder.
        return isDirectory(path);
    }

    public static String joinPath(String folder, String file) {
        return new java.io.File(folder, file).getPath();
    }

    public static String combinePath(String folder, String file) {
        return joinPath(folder, file);
    }

    /**
     * Copies the values of the source into the target: each one, or with overwrite false only
     * those the target does not have.
     */
    public static void applyDefaults(Response source, Response target, boolean overwrite) {
        for (String name : source.getNames()) {
            // With overwrite false, a target value that is null counts as missing and is filled.
            if (overwrite || target.get(name) == null) {
                target.set(name, source.get(name));
            }
        }
    }

    public static void applyOptions(Response source, Response target, boolean overwrite) {
        applyDefaults(source, target, overwrite);
    }

    /**
     * Sets where the JSON of an error answer has its message and its code.
     */
    public static void applyPaths(Response target, String[] messagePaths, String[] codePaths) {
        // The paths are joined with ';', so a path containing ';' cannot be told apart afterwards.
        target.set("errorMessagePaths", String.join(";", messagePaths));
        target.set("errorCodePaths", String.join(";", codePaths));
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
        // Blank text gives the default. Text is trimmed before parsing, and "1.5" is a format
        // error.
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
            // true counts as 1 and false as 0.
            return (Boolean) value ? 1 : 0;
        }
        return value == null ? defaultValue : parseDouble(value.toString(), defaultValue);
    }

    public static int toInt(Object value, int defaultValue) throws QueryException {
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2. Values beyond int
        // range clamp to its limits, and NaN gives 0.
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
        // Must come before java.util.Date, which java.sql.Date extends. toLocalDate keeps its
        // calendar day.
        if (value instanceof java.sql.Date) {
            return new DateValue(((java.sql.Date) value).toLocalDate().atStartOfDay());
        }
        if (value instanceof java.util.Date) {
            // Uses the system default zone, so the same instant gives different local times on
            // machines in different zones.
            return new DateValue(LocalDateTime.ofInstant(((java.util.Date) value).toInstant(), ZoneId.systemDefault()));
        }
        if (value instanceof LocalDateTime) {
            return new DateValue((LocalDateTime) value);
        }
        if (value instanceof LocalDate) {
            return new DateValue(((LocalDate) value).atStartOfDay());
        }
        // Accepts a space or 'T' between date and time. Text of 10 characters or fewer is read as
        // a date alone, at midnight.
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
