/*
 * Reads a sized block as header, metadata and a byte array between enterBlock and exitBlock; the
 * read order must match the stream's layout.
 */
package VelroRia;

class ReadableBlock 
{
    public BlockHeader header = new BlockHeader();
    public BlockMeta meta = new BlockMeta();
    public byte[] bytes = Constants.DEFAULT_BYTES;

    public void read(DataReader stream, int size) {    
            stream.enterBlock(size);
            header.read(stream);
            meta.read(stream);
            bytes = stream.readByteArray();
            stream.exitBlock();
    }
}
