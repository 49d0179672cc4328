/*
 * Models one AMQP 1.0 value as a type code with a scalar, an ordered list of fields or an
 * insertion-ordered map, plus an optional descriptor that is itself a value. Values come from the
 * factory methods and setters or from parseJson. encode walks lists and maps recursively, writing
 * each with writeVariable's short or long size form, and toJson walks the same tree into Gson
 * elements.
 */
package VelroRia;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An AMQP 1.0 value (section 1.6 of the standard): null, boolean, ulong, long, double, string,
 * symbol, list or map, with a descriptor when it is a described type. The type code is the
 * constructor it is written with; a list or map picks the 8- or 32-bit form its size needs.
 */
class OutcomeValue {

    /**
     * Constructor codes written before each value; LIST0 is the one-byte empty list, and LIST,
     * MAP, STRING and SYMBOL are the short forms whose long forms writeVariable gets by adding
     * 0x10.
     */
    static final int NULL = 0x40;
    static final int BOOLEAN = 0x56;
    static final int ULONG = 0x80;
    static final int LONG = 0x81;
    static final int DOUBLE = 0x82;
    static final int STRING = 0xa1;
    static final int SYMBOL = 0xa3;
    static final int LIST0 = 0x45;
    static final int LIST = 0xc0;
    static final int MAP = 0xc1;

    /**
     * Starts as NULL, so a bare new OutcomeValue() is a null value; getField and setField use such
     * values for missing or padded slots.
     */
    private int typeCode = NULL;
    private Object value;
    private OutcomeValue descriptor;
    private final List<OutcomeValue> fields = new ArrayList<>();
    /**
     * Keys are plain strings that encode writes as symbols; the linked map keeps insertion order,
     * which is the order encode and toJson emit.
     */
    private final Map<String, OutcomeValue> entries = new LinkedHashMap<>();

    static OutcomeValue create(int typeCode, Object value) {
        OutcomeValue result = new OutcomeValue();
        result.typeCode = typeCode;
        result.value = value;
        return result;
    }

    static OutcomeValue createUlong(long value) {
        return create(ULONG, value);
    }

    static OutcomeValue createBoolean(boolean value) {
        return create(BOOLEAN, value);
    }

    public void setDescriptor(OutcomeValue descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Returns -1 when there is no descriptor or its value is not a Long, as with a descriptor
     * holding a symbol string.
     */
    public long getDescriptorCode() {
        return descriptor != null && descriptor.value instanceof Long ? (Long) descriptor.value : -1;
    }

    public void setTypeCode(int typeCode) {
        this.typeCode = typeCode;
    }

    /**
     * Pads with null values up to index, so setting field 3 on an empty list leaves fields 0 to 2
     * null and the size 4.
     */
    public void setField(OutcomeValue field, int index) {
        while (fields.size() <= index) {
            fields.add(new OutcomeValue());
        }
        fields.set(index, field);
    }

    /**
     * An index past the end gives a fresh null value instead of throwing; that value is not stored
     * in the list.
     */
    public OutcomeValue getField(int index) {
        return index < fields.size() ? fields.get(index) : new OutcomeValue();
    }

    public boolean getBoolean() {
        return Boolean.TRUE.equals(value);
    }

    public String getText() {
        return value == null ? null : value.toString();
    }

    public boolean isMap() {
        return typeCode == MAP;
    }

    public void clear() {
        typeCode = NULL;
        value = null;
        descriptor = null;
        fields.clear();
        entries.clear();
    }

    /**
     * Takes the value of JSON text: an object becomes a map with symbol keys, an array a list.
     * Text that is not JSON leaves the value null.
     */
    public void parseJson(String json) {
        clear();
        try {
            copy(fromJson(com.google.gson.JsonParser.parseString(json)));
        } catch (JsonParseException e) {
            return;
        }
    }

    /**
     * Copies type, scalar and children but not the descriptor, which fromJson never sets; the
     * child objects are shared, not cloned.
     */
    private void copy(OutcomeValue other) {
        typeCode = other.typeCode;
        value = other.value;
        fields.addAll(other.fields);
        entries.putAll(other.entries);
    }

    private static OutcomeValue fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            OutcomeValue map = create(MAP, null);
            for (Map.Entry<String, JsonElement> member : ((JsonObject) json).entrySet()) {
                map.entries.put(member.getKey(), fromJson(member.getValue()));
            }
            return map;
        }
        if (json.isJsonArray()) {
            OutcomeValue list = create(LIST, null);
            for (JsonElement item : (JsonArray) json) {
                list.fields.add(fromJson(item));
            }
            return list;
        }
        if (json.isJsonNull()) {
            return new OutcomeValue();
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return createBoolean(primitive.getAsBoolean());
        }
        if (primitive.isNumber()) {
            // Whole numbers become LONG and others DOUBLE: 3.0 gives LONG 3, 2.5 gives DOUBLE, and
            // 1e19 stays DOUBLE because the 9e18 bound keeps the long cast in range.
            double number = primitive.getAsDouble();
            return number == Math.rint(number) && Math.abs(number) < 9e18 ? create(LONG, (long) number) : create(DOUBLE, number);
        }
        return create(STRING, primitive.getAsString());
    }

    /**
     * The value as JSON: compact when raw, else indented.
     */
    public String toJson(boolean rawJSON) {
        com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder().serializeNulls();
        if (!rawJSON) {
            builder.setPrettyPrinting();
        }
        return builder.create().toJson(toJsonElement());
    }

    private JsonElement toJsonElement() {
        switch (typeCode) {
        case MAP:
            JsonObject object = new JsonObject();
            entries.forEach((key, entry) -> object.add(key, entry.toJsonElement()));
            return object;
        case LIST:
        case LIST0:
            JsonArray array = new JsonArray();
            fields.forEach(field -> array.add(field.toJsonElement()));
            return array;
        case NULL:
            return com.google.gson.JsonNull.INSTANCE;
        case BOOLEAN:
            return new JsonPrimitive((Boolean) value);
        case STRING:
        case SYMBOL:
            return new JsonPrimitive(value.toString());
        default:
            return new JsonPrimitive((Number) value);
        }
    }

    public byte[] encode() {
        ByteOutput out = new ByteOutput();
        // A described value is the byte 0, then the descriptor's own encoding, then the value
        // itself.
        if (descriptor != null) {
            out.writeByte(0);
            out.write(descriptor.encode());
        }
        switch (typeCode) {
        case BOOLEAN:
            out.writeByte(getBoolean() ? 0x41 : 0x42);
            break;
        case ULONG:
            // Zero takes a single code byte, 1 to 255 a code byte plus one byte; anything else,
            // including values negative as a long, takes code 0x80 and eight bytes.
            long ulong = (Long) value;
            if (ulong == 0) {
                out.writeByte(0x44);
            } else if (ulong > 0 && ulong < 256) {
                out.writeByte(0x53);
                out.writeByte((int) ulong);
            } else {
                out.writeByte(ULONG);
                writeNumber(out, ulong, 8);
            }
            break;
        case LONG:
            out.writeByte(LONG);
            writeNumber(out, (Long) value, 8);
            break;
        case DOUBLE:
            out.writeByte(DOUBLE);
            writeNumber(out, Double.doubleToLongBits((Double) value), 8);
            break;
        case STRING:
        case SYMBOL:
            // Strings are UTF-8 and symbols US-ASCII; the short-form check counts bytes, not
            // characters.
            byte[] text = value.toString().getBytes(typeCode == STRING ? StandardCharsets.UTF_8 : StandardCharsets.US_ASCII);
            writeVariable(out, typeCode, text.length < 256, text, -1);
            break;
        case LIST0:
        case LIST:
            if (fields.isEmpty()) {
                out.writeByte(LIST0);
                break;
            }
            ByteOutput items = new ByteOutput();
            fields.forEach(field -> items.write(field.encode()));
            // Two fields of two bytes each give 4 item bytes and count 2, written as 0xc0, size 5,
            // count 2, then the items.
            writeCompound(out, LIST, items.toByteArray(), fields.size());
            break;
        case MAP:
            ByteOutput pairs = new ByteOutput();
            entries.forEach((key, entry) -> {
                pairs.write(create(SYMBOL, key).encode());
                pairs.write(entry.encode());
            });
            // The count is twice the entry count because each key and each value counts as one
            // item.
            writeCompound(out, MAP, pairs.toByteArray(), 2 * entries.size());
            break;
        default:
            out.writeByte(NULL);
        }
        return out.toByteArray();
    }

    /**
     * Writes one byte per step from the highest of the requested bytes down, shifting right by 8
     * each step, so the result is big-endian.
     */
    private static void writeNumber(ByteOutput out, long number, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.writeByte((int) (number >>> (8 * i)));
        }
    }

    /**
     * A string or symbol: its one-byte code and length, or the 4-byte form (code + 0x10).
     */
    private static void writeVariable(ByteOutput out, int code, boolean small, byte[] data, int count) {
        out.writeByte(small ? code : code + 0x10);
        // The size counts the data plus the count field when there is one, one byte in the short
        // form and four in the long; count -1 means a string or symbol with no count field.
        writeNumber(out, data.length + (count < 0 ? 0 : small ? 1 : 4), small ? 1 : 4);
        if (count >= 0) {
            writeNumber(out, count, small ? 1 : 4);
        }
        out.write(data);
    }

    /**
     * A list or map: its size (counting the count) and count, in one byte each or four.
     */
    private static void writeCompound(ByteOutput out, int code, byte[] data, int count) {
        // The short form needs both the size (data plus one count byte) and the count under 256;
        // otherwise size and count both take four bytes.
        writeVariable(out, code, data.length + 1 < 256 && count < 256, data, count);
    }
}
