package VelroRia;

/**
 * The {@link ExceptionLogger} of the connection components.
 */
public class ErrorLog extends ExceptionLogger {
}
