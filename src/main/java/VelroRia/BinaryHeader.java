/*
 * Typed view over an indexed field record: each getter decodes and each setter encodes one fixed
 * slot (0 start offset, 1 length, 2 payload, 3 end offset, 4 compressed, 5 encrypted, 6 flags, 9
 * dirty, 10 synced). The long and boolean getters pass 0 or false as the fallback value.
 */
package VelroRia;

class BinaryHeader extends FieldRecord {

  public long getStartOffset() {
    return toLong(getField(0), 0L);
  }

  public long getLength() {
    return toLong(getField(1), 0L);
  }

  public boolean isCompressed() {
    return toBoolean(getField(4), false);
  }

  public boolean isEncrypted() {
    return toBoolean(getField(5), false);
  }

  public int getFlags() {
    return toInt(getField(6));
  }

  public boolean isSynced() {
    return toBoolean(getField(10), false);
  }

  public void setStartOffset(long value) {
    setField(encodeLong(value), 0);
  }

  public void setLength(long value) {
    setField(encodeLong(value), 1);
  }

  public void setPayload(byte[] value) {
    setField(encodeBytes(value), 2);
  }

  public void setEndOffset(long value) {
    setField(encodeLong(value), 3);
  }

  public void setCompressed(boolean value) {
    setField(encodeBoolean(value), 4);
  }

  public void setEncrypted(boolean value) {
    setField(encodeBoolean(value), 5);
  }

  public void setFlags(int value) {
    setField(encodeInt(value), 6);
  }

  public void setDirty(boolean value) {
    setField(encodeBoolean(value), 9);
  }

  public void setSynced(boolean value) {
    setField(encodeBoolean(value), 10);
  }

  /**
   * A new header gets a length adjusted from 20, type 192, synced set and an end offset of 0; the
   * constructor sets no other slots.
   */
  public BinaryHeader() {
    setLength(adjustLength(20L));
    setType(192);
    setSynced(true);
    setEndOffset(0L);
  }
}
