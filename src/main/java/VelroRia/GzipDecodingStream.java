package VelroRia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the deflate data of a gzip member whose header has been taken off (see {@link GzipCodec});
 * the trailer after the data is left unread.
 */
class GzipDecodingStream extends DecodingInputStream {

    /**
     * in must already be positioned at the deflate data, past the header.
     */
    public GzipDecodingStream(InputStream in) throws IOException {
        super(in);
    }
}
