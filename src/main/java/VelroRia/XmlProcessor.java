package VelroRia;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A stage of an XML pipe. It collects the XML written to it, or loaded from a string or a stream
 * (BodyLength bytes of it when above 0, read in InputEncoding, else UTF-8), and at the end of
 * the input hands it, transformed, to the next stage through the pipe. This stage hands the
 * XML on as it is. With logging enabled it keeps the input it was given.
 */
class XmlProcessor {

    protected PipeListener pipe;
    protected ComponentImpl logger;
    protected int index;
    protected boolean isFinal;
    protected int bodyLength;
    protected String inputEncoding = "";
    protected boolean loggingEnabled;
    protected final StringBuilder input = new StringBuilder();
    private String inputLog = "";

    public XmlProcessor(Object owner, Object sync) {
    }

    public void setPipe(PipeListener pipe) {
        this.pipe = pipe;
    }

    public void setLogger(ComponentImpl logger) {
        this.logger = logger;
    }

    public ComponentImpl getLogger() {
        return logger;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public void setBodyLength(int bodyLength) {
        this.bodyLength = bodyLength;
    }

    public void setInputEncoding(String encoding) {
        // null is kept as "", which loadStream reads as UTF-8.
        this.inputEncoding = encoding == null ? "" : encoding;
    }

    public void setLoggingEnabled(boolean enabled) {
        this.loggingEnabled = enabled;
    }

    public String getInputLog() {
        return inputLog;
    }

    public void setInputLog(String log) {
        this.inputLog = log;
    }

    public void write(String text, boolean eof) {
        // Text adds up across calls; only the call with eof set hands it on.
        input.append(text);
        if (eof) {
            process();
        }
    }

    public void loadString(String xml) {
        // Replaces whatever was collected but does not hand it on; process() or an eof write does
        // that.
        input.setLength(0);
        input.append(xml);
    }

    public void loadStream(InputStream in) {
        try {
            // A positive BodyLength reads at most that many bytes and leaves the rest of the
            // stream unread; 0 or less reads to the end. A multi-byte character cut at the limit
            // decodes as a replacement character.
            byte[] bytes = bodyLength > 0 ? in.readNBytes(bodyLength) : in.readAllBytes();
            // An unknown encoding name makes Charset.forName throw an unchecked exception, which
            // is not turned into XmlException.
            Charset charset = inputEncoding.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(inputEncoding);
            loadString(new String(bytes, charset));
        } catch (IOException e) {
            throw new XmlException(601, "The XML input could not be read: " + e.getMessage());
        }
    }

    /**
     * Hands the input collected, transformed, to the next stage, and ends it there.
     */
    public void process() {
        String text = input.toString();
        // Cleared before the pipe is called: if the pipe throws, the collected input is not kept.
        input.setLength(0);
        if (loggingEnabled) {
            // Only the last processed input is kept; with logging off the previous log stays.
            inputLog = text;
        }
        // The pipe has to be set before process runs. This stage's output is fed on first, then
        // processing continues from its index.
        pipe.feedNext(index, transform(text));
        pipe.processFrom(index);
    }

    /**
     * Stages override this; here the XML passes on unchanged.
     */
    protected String transform(String xml) {
        return xml;
    }
}
