package VelroRia;

/**
 * Builds the driver's errors from message templates whose {0}, {1}... take the given arguments.
 */
public class ErrorFactory {

    /**
     * With null args, the message comes back unchanged.
     */
    public static QueryException create(String code, String message, Object[] args) {
        return new QueryException(code, format(message, args));
    }

    public static QueryException error(String code, String message) {
        return create(code, message, null);
    }

    /**
     * Puts each argument in place of its {n}; quotes and other braces stay as written.
     */
    public static String format(String message, Object... args) {
        // A null message or null args leaves the text as written, placeholders included.
        if (message == null || args == null) {
            return message;
        }
        for (int i = 0; i < args.length; i++) {
            // Replaced in order, and a null argument prints "null": format("{0} of {1}", "a", 3)
            // gives "a of 3". Text put in from args[0] that holds "{1}" is itself replaced.
            message = message.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return message;
    }

    /**
     * The text shown for a message; the driver ships its messages in one language.
     */
    public static String translate(String message) {
        return message;
    }

    public static String get(String message) {
        return translate(message);
    }

    /**
     * The error as a QueryException: itself when it is one, else one with it as its cause.
     */
    public static QueryException wrap(Throwable e) {
        if (e instanceof QueryException) {
            return (QueryException) e;
        }
        // Code "Error"; the message falls back to toString when the error has none.
        QueryException wrapped = new QueryException("Error", getMessage(e));
        wrapped.initCause(e);
        return wrapped;
    }

    /**
     * The error with its details, the given error as its cause.
     */
    public static WrappedException wrap(Throwable e, ErrorDetails details) {
        WrappedException wrapped = new WrappedException(details);
        wrapped.initCause(e);
        return wrapped;
    }

    public static WrappedException wrap(Throwable e, ErrorCategory category, int code, String message, Object... args) {
        return wrap(e, new ErrorDetails.ErrorDetailsBuilder().category(category).code(code).message(format(message, args)).build());
    }

    public static QueryException create(ErrorCategory category, int code, String message, Object... args) {
        // No cause is set here, unlike wrap.
        return new WrappedException(new ErrorDetails.ErrorDetailsBuilder().category(category).code(code).message(format(message, args)).build());
    }

    public static QueryException createError(int code, String message, Object[] args) {
        // Resolves to the varargs create(int, ...), with the array as its args.
        return create(code, message, args);
    }

    public static QueryException createCategorizedError(ErrorCategory category, int code, String message, Object[] args) {
        return create(category, code, message, args);
    }

    /**
     * Category SQL.
     */
    public static QueryException create(int code, String message, Object... args) {
        return create(ErrorCategory.SQL, code, message, args);
    }

    /**
     * The first error in the chain (the error itself included) that is of the kind given, or null.
     */
    public static <T extends Throwable> T findCause(Throwable e, Class<T> kind, Class<?> stopAt, boolean deep) {
        // Follows getCause, stopping at a throwable that is its own cause.
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (kind.isInstance(t)) {
                return kind.cast(t);
            }
        }
        return null;
    }

    /**
     * The error of the kind given that the error carries (itself included), else the error
     * itself, as a ConnectorException.
     */
    public static ConnectorException unwrap(Exception e, Class<? extends Throwable> kind) {
        Throwable cause = findCause(e, kind, kind, false);
        Throwable found = cause != null ? cause : e;
        // wrap gives a QueryException, which is itself a ConnectorException.
        return found instanceof ConnectorException ? (ConnectorException) found : wrap(found);
    }

    public static ConnectorException toCause(Exception e, Class<? extends Throwable> kind) {
        return unwrap(e, kind);
    }

    public static ConnectorException unwrapAs(Exception e, Class<? extends Throwable> kind) {
        return unwrap(e, kind);
    }

    /**
     * How a server error maps to SQL: by its error code, or null when the code is not known.
     */
    public static SqlErrorMapping mapError(ErrorInfo info, WrappedException error) {
        // Matched in upper case, so "not_found" matches NOT_FOUND. A missing code reads as "" and
        // maps to null.
        String code = info.getErrorCode() == null ? "" : info.getErrorCode().toUpperCase();
        // The server's message comes first, else the wrapper's.
        String message = info.getMessage() != null ? info.getMessage() : error.getMessage();
        switch (code) {
        case "INVALID_SESSION_ID":
        case "INVALID_AUTH_HEADER":
        case "INVALID_GRANT":
            // SQLSTATE 28000: invalid authorization. The wrapper's own code goes last.
            return new SqlErrorMapping(1, message, "28000", error.getErrorCode());
        case "NOT_FOUND":
        case "INVALID_TYPE":
            // SQLSTATE 42S02: table not found.
            return new SqlErrorMapping(2, message, "42S02", error.getErrorCode());
        case "MALFORMED_QUERY":
        case "INVALID_FIELD":
            // SQLSTATE 42000: syntax error or access violation.
            return new SqlErrorMapping(7, message, "42000", error.getErrorCode());
        case "STRING_TOO_LONG":
        case "INVALID_FIELD_FOR_INSERT_UPDATE":
        case "FIELD_INTEGRITY_EXCEPTION":
            // SQLSTATE 22000: data exception.
            return new SqlErrorMapping(8, message, "22000", error.getErrorCode());
        case "REQUEST_LIMIT_EXCEEDED":
        case "SERVER_UNAVAILABLE":
            // SQLSTATE 08S01: communication link failure.
            return new SqlErrorMapping(9, message, "08S01", error.getErrorCode());
        default:
            return null;
        }
    }

    public static String getMessage(Throwable e) {
        // An error with no message shows its toString, which is at least the class name.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
