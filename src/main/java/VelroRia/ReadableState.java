/*
 * Reads a struct holding an int version, a header and a body, in that order, between enterStruct
 * and exitStruct.
 */
package VelroRia;

class ReadableState 
{
    public int version = 0;
    public StateHeader header = new StateHeader();
    public StateBody body = new StateBody(49);

    public void read(DataReader stream) {
    	stream.enterStruct();
        version = stream.readInt();
        header.read(stream);
        body.read(stream);
        stream.exitStruct();
    }
}
