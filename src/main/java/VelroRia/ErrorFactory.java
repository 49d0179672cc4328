package VelroRia;

/**
 * Builds the driver's errors from message templates whose {0}, {1}... take the given arguments.
 */
public class ErrorFactory {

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
        if (message == null || args == null) {
            return message;
        }
        for (int i = 0; i < args.length; i++) {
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
        QueryException wrapped = new QueryException("Error", getMessage(e));
        wrapped.initCause(e);
        return wrapped;
    }

    public static String getMessage(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }
}
