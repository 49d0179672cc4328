package VelroRia;

/**
 * What a log line is about.
 */
public enum LogCategory {
    RESULTS,
    REQUESTS
}
