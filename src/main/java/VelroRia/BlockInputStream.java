package VelroRia;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads blocks, each preceded by a length line ended by CR; a length of zero ends the stream.
 */
class BlockInputStream extends InputStream {

  private int state;
  private InputStream source = null;
  private long blockLength = 0;
  private long blockPos = 0;
  private boolean eof = false;
  private byte[] block = null;

  public BlockInputStream(InputStream source) {
    state = 0;
    this.source = source;
  }

  /**
   * Does not advance blockPos; read() does. Once the block runs out, bytes come straight from the
   * source.
   */
  private int readRawByte() throws IOException {
    if (block == null || blockPos >= block.length) {
      // Block exhausted: read from the underlying stream
      if (block != null) {
        block = null;
      }
      return source.read();
    } else {
      // Return the byte in the block
      return block[(int)blockPos] & 0xFF;
    }
  }

  @Override
  public int read() throws IOException {
    if (eof) {
      return -1;
    }

    int value;

    for ( ; ; ) {
      switch (state) {
        case 0:
          // IDLE state
          String length = "";

          // Get chunk length
scan_length:
          for ( ; ; ) {
            value = readRawByte();
            if (value == -1) {
              eof = true;
              return -1;
            } else if (value == 0x0D) {
              // eat the \n
              if (readRawByte() != 0x0A) {
                // A missing \n is tolerated
              }
              break scan_length;
            } else if (value == 0x0A) {
              // Ignore \n
            } else {
              // Accumulate value
              length += (char)value;
            }
          }

          // A lone LF is skipped while scanning, and the LF after the CR is consumed even if it is
          // some other byte.
          blockLength = ByteArrays.parseLength(length);
          if (blockLength == 0) {
            eof = true;

            // Destroy the block as soon as possible
            block = null;
            return -1;
          }

          blockPos = 0;

          // Read the block in a single shot
          block = new byte[(int)blockLength];
          // A single read may return fewer bytes than blockLength. The block is then trimmed, and
          // since blockPos still counts up to blockLength, the rest is read directly from the
          // source.
          int bytes_read = source.read(block);
          if (bytes_read <= 0) {
            // Destroy the block as soon as possible
            block = null;
          } else {
            if (bytes_read != block.length) {
              // Shorter block
              block = ByteArrays.copyRange(block, 0, bytes_read);
            }
          }

          state = 1;
          break;
        case 1:
          // DATA state
          if (blockPos >= blockLength) {
            // Only destroy the block when it is done
            block = null;

            // Skip the two bytes after the block
            readRawByte();
            readRawByte();

            // Look for the next block
            state = 0;
          } else {
            // Get current byte
            value = readRawByte();

            // Forward end?
            if ((value < 0)) {
              eof = true;
              return value;
            } else {
              blockPos++;
              return value;
            }
          }
          break;

        default:
          // Not handled
          return -1;

      }
    }
  }

  @Override
  public void close() throws IOException {
    // Release the block
    block = null;

    source.close();
  }

  @Override
  public int available() throws IOException {
    // Reports only the source's count, not bytes still held in the block.
    return eof ? 0 : source.available();
  }

}
