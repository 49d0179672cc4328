/*
 * Encodes and decodes one record made of a fixed sequence of elements: an optional string table,
 * the row and column indexes, the format, style, data and extension blocks, and three optional
 * markers tagged 161, 162 and 163. encode writes the parts in that order into a scratch buffer and
 * wraps it as one element tagged 48. decodeContents reads them back in the same order, and returns
 * early at the position reached whenever a required element fails to decode or the buffer ends.
 * Optional parts are detected by peeking at the next tag, and each marker's presence is decided
 * only on the first pass of an instance, through the checked flags.
 */
package VelroRia;

/**
 * Encodes and decodes a sequence of elements followed by optional tagged elements.
 */
class PivotRecordCodec extends Statement {

    /**
     * Built with 160, the same tag decodeContents peeks for to detect the string table.
     */
    StringTableElement stringTable = new StringTableElement(160);
    RowIndexElement rowIndex = new RowIndexElement();
    ColumnIndexElement colIndex = new ColumnIndexElement();
    BlockElement formatBlock = new BlockElement();
    StyleBlockElement styleBlock = new StyleBlockElement();
    BlockElement dataBlock = new BlockElement();
    ExtensionBlockElement extBlock = new ExtensionBlockElement();
    MarkerElement headerMark = new MarkerElement();
    MarkerElement footerMark = new MarkerElement();
    MarkerElement endMark = new MarkerElement();

    // fields for checking optional tags
    private boolean headerChecked = false;
    private boolean footerChecked = false;
    private boolean endChecked = false;

    public PivotRecordCodec() {
	tag = 48 /*'\060'*/;

	headerMark.setTag(161);
	footerMark.setTag(162);
	endMark.setTag(163);

	headerMark.setPresent(false);
	footerMark.setPresent(false);
	endMark.setPresent(false);

	stringTable.value = new StringTableValue();
    }

    @Override
    public void encode(ByteOutput buf) throws EncodeException {
	ByteOutput out = new ByteOutput();
	// Only a present string table is written, which keeps encode in the same order that
	// decodeContents expects.
	if (stringTable.present) {
	    stringTable.encode(out);
	}
	rowIndex.encode(out);
	colIndex.encode(out);
	formatBlock.encode(out);
	styleBlock.encode(out);
	dataBlock.encode(out);
	extBlock.encode(out);

	// Tags are set again just before encoding, so each marker is written with 161, 162 or 163 as
	// in the constructor.
	if (headerMark.isPresent()) {
	    headerMark.setTag(161);
	    headerMark.encode(out);
	}
	if (footerMark.isPresent()) {
	    footerMark.setTag(162);
	    footerMark.encode(out);
	}
	if (endMark.isPresent()) {
	    endMark.setTag(163);
	    endMark.encode(out);
	}

	buf.writeElement(tag, out.toByteArray());
    }

    @Override
    protected int decodeContents(byte[] buf, int i) {
	if (i >= buf.length) {
	    return i;
	}

	if (peekTag(buf, i) == 160) {
	    i = stringTable.decode(buf, i);
	} else if (!stringTable.decoded) {
	    stringTable.setPresent(false);
	}

	i = rowIndex.decode(buf, i);
	if (!rowIndex.decoded) {
	    return i;
	}

	i = colIndex.decode(buf, i);
	if (!colIndex.decoded) {
	    return i;
	}

	i = formatBlock.decode(buf, i);
	if (!formatBlock.decoded) {
	    return i;
	}

	i = styleBlock.decode(buf, i);
	if (!styleBlock.decoded) {
	    return i;
	}

	i = dataBlock.decode(buf, i);
	if (!dataBlock.decoded) {
	    return i;
	}

	i = extBlock.decode(buf, i);
	if (!extBlock.decoded) {
	    return i;
	}

	if (!headerChecked) {
	    // first time
	    if (i >= buf.length) {
		return i;
	    }
	    checkHeaderMark(buf, i);
	}
	if (headerMark.isPresent()) {
	    i = headerMark.decode(buf, i);
	}

	if (!footerChecked) {
	    // first time
	    if (i >= buf.length) {
		return i;
	    }
	    checkFooterMark(buf, i);
	}
	if (footerMark.isPresent()) {
	    i = footerMark.decode(buf, i);
	}

	if (!endChecked) {
	    // first time
	    if (i >= buf.length) {
		return i;
	    }
	    checkEndMark(buf, i);
	}
	if (endMark.isPresent()) {
	    i = endMark.decode(buf, i);
	}

	// The position after the last part read is passed to finishDecode, whose result becomes the
	// return value.
	return finishDecode(buf, i);
    }

    private void checkHeaderMark(byte[] buf, int i) {
	if (peekTag(buf, i) == 161) {
	    headerMark.setPresent(true);
	}
	headerChecked = true;
    }

    private void checkFooterMark(byte[] buf, int i) {
	if (peekTag(buf, i) == 162) {
	    footerMark.setPresent(true);
	}
	footerChecked = true;
    }

    private void checkEndMark(byte[] buf, int i) {
	if (peekTag(buf, i) == 163) {
	    endMark.setPresent(true);
	}
	endChecked = true;
    }
}
