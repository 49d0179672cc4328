package VelroRia;

import java.io.IOException;

/**
 * Reads the files a statement names.
 */
public class FileStore {

    /**
     * The text of the file (UTF-8), read up to the given number of attempts.
     */
    public static String readFile(Object context, String path, int attempts) throws ConnectorException {
        // Every attempt reads the whole file again.
        return read(path, attempts, () -> StringUtil.readFile(path));
    }

    private interface Reading<T> {
        T run() throws IOException;
    }

    /**
     * What the reading of the file gives, tried up to the given number of attempts.
     */
    private static <T> T read(String path, int attempts, Reading<T> reading) throws ConnectorException {
        IOException last = null;
        // Math.max(1, attempts) makes zero or negative counts still try once, so last is set
        // whenever the loop ends without a result.
        for (int i = 0; i < Math.max(1, attempts); i++) {
            try {
                // The first attempt that succeeds returns at once; attempts follow one another
                // with no pause.
                return reading.run();
            } catch (IOException e) {
                last = e;
            }
        }
        // Only the last failure's message is reported.
        throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 0, "The file {0} could not be read: {1}", path, last.getMessage());
    }

    public static String readText(Object context, String path, int attempts) throws ConnectorException {
        return readFile(context, path, attempts);
    }

    public static java.io.Reader openReader(Object context, String path, int attempts, java.nio.charset.Charset charset)
            throws ConnectorException {
        // Closing the returned reader closes the stream under it; the caller owns both.
        return new java.io.InputStreamReader(openStream(context, path, attempts), charset);
    }

    public static java.io.InputStream openStream(Object context, String path, int attempts) throws ConnectorException {
        // Retries cover only opening the file, not reading the stream afterwards.
        return read(path, attempts, () -> new java.io.FileInputStream(path));
    }

    /**
     * Writes the bytes to the file, after what it holds when append is true.
     */
    public static void write(Object context, byte[] bytes, String path, int attempts, boolean append) throws ConnectorException {
        // Append false truncates the file first. The stream is closed even when the write fails.
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(path, append)) {
            out.write(bytes);
        } catch (IOException e) {
            throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, 0, "The file {0} could not be written: {1}", path, e.getMessage());
        }
    }

    public static void saveFile(Object context, String text, String path, int attempts, boolean append) throws ConnectorException {
        write(context, StringUtil.toBytes(text), path, attempts, append);
    }
}
