package VelroRia;

import java.io.IOException;
import java.io.InputStream;

/*
 * Lets you do callbacks to the listeners while reading from the input stream
 */

class ProgressInputStream extends InputStream {
    private BitReader m_is = null;
    private BlockListener m_listener = null;

    public ProgressInputStream(BitReader is, BlockListener l) {
        super();
        m_is = is;
        m_listener = l;
    }

    @Override
    public int read() throws IOException{
      // The listener is called at a block end, before the byte is read; each read takes eight
      // bits.
      if(m_is.atBlockEnd()){
        m_listener.onBlock();
      }
      return m_is.readBits(8);
    }
}
