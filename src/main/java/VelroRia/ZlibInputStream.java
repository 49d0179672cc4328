package VelroRia;

import java.io.InputStream;

/**
 * Reads zlib data (RFC 1950), or raw deflate data in raw mode.
 */
class ZlibInputStream extends DecodingInputStream {

    /**
     * @param rawMode Whether the data comes without its zlib header and trailer.
     */
    public ZlibInputStream(InputStream in, boolean rawMode) {
        super(in);
        // Set through the setter, so callers can also change the mode after construction.
        setRawMode(rawMode);
    }

    public void setRawMode(boolean rawMode) {
        this.rawMode = rawMode;
    }
}
