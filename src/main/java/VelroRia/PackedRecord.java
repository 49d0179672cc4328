/*
 * Typed view over a RecordBase in which slots 0 to 7 are read as longs, slot 8 as a boolean, and
 * bits 0 and 2 to 7 as flags. Getters fall back to 0 or false through the defaults passed to
 * toLong and toBoolean. Setters encode the value first and then store it in its slot.
 */
package VelroRia;

class PackedRecord extends RecordBase {
	public long getLong0() {
		// If slot 0 cannot be read as a long, this returns the default 0.
		return toLong(this.getField(0), 0L);
	}

	public long getLong1() {
		return toLong(this.getField(1), 0L);
	}

	public long getLong2() {
		return toLong(this.getField(2), 0L);
	}

	public long getLong3() {
		return toLong(this.getField(3), 0L);
	}

	public long getLong4() {
		return toLong(this.getField(4), 0L);
	}

	public long getLong5() {
		return toLong(this.getField(5), 0L);
	}

	public long getLong6() {
		return toLong(this.getField(6), 0L);
	}

	public long getLong7() {
		return toLong(this.getField(7), 0L);
	}

	public boolean getFlag8() {
		// If slot 8 cannot be read as a boolean, this returns the default false.
		return toBoolean(this.getField(8), false);
	}

	public boolean getBit0() {
		return this.isBitSet(0);
	}

	public boolean getBit2() {
		return this.isBitSet(2);
	}

	public boolean getBit3() {
		return this.isBitSet(3);
	}

	public boolean getBit4() {
		return this.isBitSet(4);
	}

	public boolean getBit5() {
		return this.isBitSet(5);
	}

	public boolean getBit6() {
		return this.isBitSet(6);
	}

	public boolean getBit7() {
		return this.isBitSet(7);
	}

	public void setLong0(long value) {
		// setField takes the encoded value first and the slot index second.
		this.setField(this.encodeLong(value), 0);
	}

	public void setLong1(long value) {
		this.setField(this.encodeLong(value), 1);
	}

	public void setLong2(long value) {
		this.setField(this.encodeLong(value), 2);
	}

	public void setLong3(long value) {
		this.setField(this.encodeLong(value), 3);
	}

	public void setLong4(long value) {
		this.setField(this.encodeLong(value), 4);
	}

	public void setLong5(long value) {
		this.setField(this.encodeLong(value), 5);
	}

	public void setLong6(long value) {
		this.setField(this.encodeLong(value), 6);
	}

	public void setFlag8(boolean value) {
		this.setField(this.encodeBoolean(value), 8);
	}

	public PackedRecord() {
		// A new record starts with pack(19L) in slot 1 and a flags word of 192, which is binary
		// 11000000.
		this.setLong1(pack(19L));
		this.setFlags(192);
	}
}
