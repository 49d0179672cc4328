package VelroRia;

import java.io.IOException;

/**
 * Reads the files a statement names.
 */
public class FileStore {

    /**
     * The text of the file (UTF-8), read up to the given number of attempts.
     */
    public static String readFile(RequestContext context, String path, int attempts) throws ConnectorException {
        IOException last = null;
        for (int i = 0; i < Math.max(1, attempts); i++) {
            try {
                return StringUtil.readFile(path);
            } catch (IOException e) {
                last = e;
            }
        }
        throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 0, "The file {0} could not be read: {1}", path, last.getMessage());
    }

    public static String readText(RequestContext context, String path, int attempts) throws ConnectorException {
        return readFile(context, path, attempts);
    }
}
