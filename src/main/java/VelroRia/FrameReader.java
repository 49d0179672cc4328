package VelroRia;

/**
 * A {@link DataReader} of frames: a frame is a struct that starts at a given offset.
 */
class FrameReader extends DataReader {

    public FrameReader(byte[] data) {
        super(data);
    }

    public void begin(int start) {
        // The position must be set before enterStruct so that the struct starts at the given
        // offset.
        position = start;
        enterStruct();
    }

    /**
     * Pairs with begin; each begin needs one end.
     */
    public void end() {
        exitStruct();
    }

    public byte[] readBytes() {
        return readByteArray();
    }
}
