/*
 * Carries an error's category (SQL unless set), numeric code, message and the server's ErrorInfo
 * entries. The nested builder fills a single instance in place, and build hands back that same
 * object.
 */
package VelroRia;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of an error: its category, code, message and the server's errors behind it.
 */
public class ErrorDetails {

    private ErrorCategory category = ErrorCategory.SQL;
    private int code;
    private String message;
    /**
     * getErrors returns this list itself, so entries added through the builder or by callers all
     * land in the same list.
     */
    private final List<ErrorInfo> errors = new ArrayList<>();

    public ErrorDetails(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCategory getCategory() {
        return category;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<ErrorInfo> getErrors() {
        return errors;
    }

    /**
     * Builds error details.
     */
    public static class ErrorDetailsBuilder {

        /**
         * Each builder has exactly one details object. Calling build twice returns it twice, and
         * setting a value after build changes details already handed out.
         */
        private final ErrorDetails details = new ErrorDetails(0, null);

        public ErrorDetailsBuilder category(ErrorCategory category) {
            details.category = category;
            return this;
        }

        /**
         * Each with... method is an alias that delegates to the plain setter of the same field.
         */
        public ErrorDetailsBuilder withCategory(ErrorCategory category) {
            return category(category);
        }

        public ErrorDetailsBuilder message(String message) {
            details.message = message;
            return this;
        }

        public ErrorDetailsBuilder withMessage(String message) {
            return message(message);
        }

        public ErrorDetailsBuilder code(int code) {
            details.code = code;
            return this;
        }

        public ErrorDetailsBuilder withCode(int code) {
            return code(code);
        }

        public ErrorDetailsBuilder error(ErrorInfo error) {
            details.errors.add(error);
            return this;
        }

        public ErrorDetails build() {
            return details;
        }
    }
}
