package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Tagged binary stream, writer (no-argument constructor) or reader (over a byte array). Every field
 * starts with a head byte: tag << 4 | type, or 0xF0 | type followed by a tag byte for tags of 15
 * and more. Types: 0 byte, 1 short, 2 int, 3 long (big-endian), 6 string with a one-byte length,
 * 7 string with a four-byte length, 8 map (count, then keys at tag 0 and values at tag 1), 9 list
 * (count, then the elements at tag 0), 10 struct begin, 11 struct end, 12 integer zero, 13 byte
 * array (a byte head at tag 0, the count, then the raw bytes). Integers, counts included, take the
 * smallest type that holds them; counts are integers at tag 0. Null strings, arrays and structs
 * are left out, null maps and lists are written empty. A reader only moves forward: it skips
 * smaller tags and stops at a larger tag or at the end of the struct.
 */
public final class JceStream {
    /**
     * Codes 4, 5, 14 and 15 are neither written nor read here, and skipField rejects them.
     */
    private static final int BYTE = 0, SHORT = 1, INT = 2, LONG = 3, STRING1 = 6, STRING4 = 7,
            MAP = 8, LIST = 9, STRUCT_BEGIN = 10, STRUCT_END = 11, ZERO = 12, BYTES = 13;

    private ByteArrayOutputStream out;
    private byte[] data;
    private int pos;
    /**
     * Used for strings in both directions, so writer and reader must use the same charset.
     */
    private String encoding = "utf-8";
    /** Type and tag of the head read last. */
    private int headType, headTag;

    public JceStream() {
        out = new ByteArrayOutputStream();
    }

    public JceStream(byte[] data, int offset) {
        this.data = data;
        pos = offset;
    }

    public void setEncoding(String charset) {
        encoding = charset;
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    /**
     * Tags must be 0 to 255. Tag 3 with type 2 is the single byte 0x32. Tag 20 with type 6 is 0xF6
     * then 0x14, because a high nibble of 15 means the tag is in the next byte.
     */
    private void writeHead(int type, int tag) {
        if (tag < 15) {
            out.write(tag << 4 | type);
        } else {
            out.write(0xF0 | type);
            out.write(tag);
        }
    }

    /**
     * Writes the low `bytes` bytes of v, most significant first. For example, 0x1234 with bytes 2
     * gives 0x12, 0x34.
     */
    private void writeBits(long v, int bytes) {
        for (int shift = (bytes - 1) * 8; shift >= 0; shift -= 8)
            out.write((int) (v >> shift));
    }

    /**
     * Each cast test picks the smallest signed width. 100 takes one byte, 200 takes two (0x00
     * 0xC8), and -1 takes one (0xFF). Zero takes no payload at all.
     */
    public void write(long v, int tag) {
        if (v == 0) {
            writeHead(ZERO, tag);
        } else if (v == (byte) v) {
            writeHead(BYTE, tag);
            writeBits(v, 1);
        } else if (v == (short) v) {
            writeHead(SHORT, tag);
            writeBits(v, 2);
        } else if (v == (int) v) {
            writeHead(INT, tag);
            writeBits(v, 4);
        } else {
            writeHead(LONG, tag);
            writeBits(v, 8);
        }
    }

    public void write(boolean v, int tag) {
        // False is written as a lone ZERO head.
        write(v ? 1 : 0, tag);
    }

    /**
     * The 256 limit applies to the encoded byte length, not the character count, so multibyte text
     * reaches STRING4 sooner. Because null is left out, a reader must treat the field as optional.
     */
    public void write(String s, int tag) throws IOException {
        if (s == null)
            return;
        byte[] b = s.getBytes(encoding);
        if (b.length < 256) {
            writeHead(STRING1, tag);
            writeBits(b.length, 1);
        } else {
            writeHead(STRING4, tag);
            writeBits(b.length, 4);
        }
        out.write(b, 0, b.length);
    }

    /**
     * {1, 2, 3} at tag 1 gives 0x1D, 0x00 (element head), 0x00 0x03 (count), 01 02 03. An empty
     * array is still written, with the count as a 0x0C head.
     */
    public void write(byte[] b, int tag) {
        if (b == null)
            return;
        writeHead(BYTES, tag);
        writeHead(BYTE, 0);
        write(b.length, 0);
        out.write(b, 0, b.length);
    }

    public void write(short[] a, int tag) {
        if (a == null)
            return;
        writeHead(LIST, tag);
        write(a.length, 0);
        for (int i = 0; i < a.length; i++)
            write(a[i], 0);
    }

    public void write(int[] a, int tag) {
        if (a == null)
            return;
        writeHead(LIST, tag);
        write(a.length, 0);
        for (int i = 0; i < a.length; i++)
            write(a[i], 0);
    }

    /**
     * The count is written before the elements, so each element must be non-null and of a type
     * write(Object) handles. Otherwise the list ends up shorter than its count.
     */
    public void write(Object[] a, int tag) throws IOException {
        if (a == null)
            return;
        writeHead(LIST, tag);
        write(a.length, 0);
        for (int i = 0; i < a.length; i++)
            write(a[i], 0);
    }

    public void write(Vector v, int tag) throws IOException {
        int n = v == null ? 0 : v.size();
        writeHead(LIST, tag);
        write(n, 0);
        for (int i = 0; i < n; i++)
            write(v.elementAt(i), 0);
    }

    /**
     * The count is written before the null test, so a null map reads back as an empty one. Entries
     * come out in the Hashtable's key enumeration order.
     */
    public void write(Hashtable m, int tag) throws IOException {
        writeHead(MAP, tag);
        write(m == null ? 0 : m.size(), 0);
        if (m == null)
            return;
        for (Enumeration e = m.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            write(key, 0);
            write(m.get(key), 1);
        }
    }

    /**
     * Fields written by writeTo are numbered within this struct, and the end head always uses tag
     * 0.
     */
    public void write(JceStruct a, int tag) throws IOException {
        if (a == null)
            return;
        writeHead(STRUCT_BEGIN, tag);
        a.writeTo(this);
        writeHead(STRUCT_END, 0);
    }

    /** Writes by the runtime type of the value; null is left out. */
    public void write(Object o, int tag) throws IOException {
        if (o instanceof Byte)
            write(((Byte) o).byteValue(), tag);
        else if (o instanceof Short)
            write(((Short) o).shortValue(), tag);
        else if (o instanceof Integer)
            write(((Integer) o).intValue(), tag);
        else if (o instanceof Long)
            write(((Long) o).longValue(), tag);
        else if (o instanceof Boolean)
            write(((Boolean) o).booleanValue(), tag);
        else if (o instanceof String)
            write((String) o, tag);
        else if (o instanceof byte[])
            write((byte[]) o, tag);
        else if (o instanceof short[])
            write((short[]) o, tag);
        else if (o instanceof int[])
            write((int[]) o, tag);
        else if (o instanceof Object[])
            write((Object[]) o, tag);
        else if (o instanceof Vector)
            write((Vector) o, tag);
        else if (o instanceof Hashtable)
            write((Hashtable) o, tag);
        else if (o instanceof JceStruct)
            write((JceStruct) o, tag);
    }

    /**
     * Returns a signed byte (-128 to 127). Callers mask with 0xFF wherever they need an unsigned
     * value.
     */
    private int next() throws IOException {
        if (pos >= data.length)
            throw new IOException("end of data");
        return data[pos++];
    }

    private void readHead() throws IOException {
        int b = next() & 0xFF;
        headType = b & 15;
        headTag = b >> 4;
        if (headTag == 15)
            headTag = next() & 0xFF;
    }

    /**
     * The first byte keeps its sign, so 0xFF 0x38 read as two bytes gives -200, and 0x00 0xC8
     * gives 200.
     */
    private long readBits(int bytes) throws IOException {
        long v = next();
        for (int i = 1; i < bytes; i++)
            v = v << 8 | next() & 0xFF;
        return v;
    }

    /** Moves to the field with this tag and reads its head; false when the field is absent. */
    private boolean find(int tag, boolean required) throws IOException {
        while (pos < data.length) {
            int start = pos;
            readHead();
            if (headType == STRUCT_END || headTag > tag) {
                // The head is left unread so that a later find for a larger tag, or
                // skipToStructEnd, reads it again.
                pos = start;
                break;
            }
            if (headTag == tag)
                return true;
            skipField(headType);
        }
        if (required)
            throw new IOException("required field " + tag + " missing");
        return false;
    }

    private void skipField(int type) throws IOException {
        switch (type) {
        case BYTE:
        case SHORT:
        case INT:
        case LONG:
            // The width is 1 << type: byte 1, short 2, int 4, long 8.
            pos += 1 << type;
            break;
        case STRING1:
        case STRING4:
            int len = readStringLength(type);
            pos += len;
            break;
        case MAP:
        case LIST:
            // Each map entry is two fields (key and value), hence the count times 2.
            for (int n = readCount() * (type == MAP ? 2 : 1); n > 0; n--) {
                readHead();
                skipField(headType);
            }
            break;
        case STRUCT_BEGIN:
            skipToStructEnd();
            break;
        case BYTES:
            // The element-type head of a byte array carries no payload of its own.
            readHead();
            int count = readCount();
            pos += count;
            break;
        case STRUCT_END:
        case ZERO:
            break;
        default:
            throw new IOException("bad type " + type);
        }
    }

    /**
     * Stops after one STRUCT_END. A nested struct's end head is consumed by its own STRUCT_BEGIN
     * case, so depth is tracked by recursion.
     */
    private void skipToStructEnd() throws IOException {
        int type;
        do {
            readHead();
            type = headType;
            skipField(type);
        } while (type != STRUCT_END);
    }

    private int readStringLength(int type) throws IOException {
        // A one-byte length runs 0 to 255. A four-byte length is read as a signed int.
        return type == STRING1 ? next() & 0xFF : (int) readBits(4);
    }

    private int readCount() throws IOException {
        // Counts are required integers at tag 0. A long count is cut to int.
        return (int) readLong(0, true);
    }

    /** Reads an integer of any width; 0 when an optional field is absent. */
    public long readLong(int tag, boolean required) throws IOException {
        if (!find(tag, required))
            return 0;
        switch (headType) {
        case ZERO:
            return 0;
        case BYTE:
        case SHORT:
        case INT:
        case LONG:
            // A ZERO head has no payload and returns 0 above.
            return readBits(1 << headType);
        }
        throw new IOException("field " + tag + " is not an integer");
    }

    /** null when an optional field is absent. */
    public String readString(int tag, boolean required) throws IOException {
        if (!find(tag, required))
            return null;
        if (headType != STRING1 && headType != STRING4)
            throw new IOException("field " + tag + " is not a string");
        int len = readStringLength(headType);
        // Checked against the remaining bytes, so a bad length throws instead of reading past the
        // data.
        if (len < 0 || len > data.length - pos)
            throw new IOException("end of data");
        pos += len;
        return new String(data, pos - len, len, encoding);
    }

    /** sel 0 reads a byte[], any other a short[]; null when an optional field is absent. */
    public Object readObject(byte sel, int tag, boolean required) throws IOException {
        return read(sel == 0 ? (Object) new byte[0] : new short[0], tag, required);
    }

    /** Elements take the type of sample's first element; empty when an optional field is absent. */
    public Vector readVector(Vector sample, int tag, boolean required) throws IOException {
        Vector v = new Vector();
        if (!find(tag, required))
            return v;
        if (headType != LIST)
            throw new IOException("field " + tag + " is not a list");
        // When the field is present, sample must hold at least one element, even if the list is
        // empty.
        Object proto = sample.elementAt(0);
        for (int n = readCount(); n > 0; n--)
            v.addElement(read(proto, 0, true));
        return v;
    }

    /** Keys and values take the types of sample's one entry; empty when an optional field is absent. */
    public Hashtable readMap(Hashtable sample, int tag, boolean required) throws IOException {
        Hashtable m = new Hashtable();
        if (!find(tag, required))
            return m;
        if (headType != MAP)
            throw new IOException("field " + tag + " is not a map");
        // When the field is present, sample must hold one entry. Duplicate keys keep the last
        // value.
        Object keyProto = sample.keys().nextElement();
        Object valueProto = sample.get(keyProto);
        for (int n = readCount(); n > 0; n--) {
            Object key = read(keyProto, 0, true);
            m.put(key, read(valueProto, 1, true));
        }
        return m;
    }

    /**
     * Reads a value shaped like proto: String, Integer, byte[], short[], Vector, Hashtable, or an
     * JceStruct, which reads its own fields (readFrom) and is returned.
     */
    public Object read(Object proto, int tag, boolean required) throws IOException {
        // These four readers call find themselves, so they are handled before find here.
        if (proto instanceof Integer)
            return new Integer((int) readLong(tag, required));
        if (proto instanceof String)
            return readString(tag, required);
        if (proto instanceof Vector)
            return readVector((Vector) proto, tag, required);
        if (proto instanceof Hashtable)
            return readMap((Hashtable) proto, tag, required);
        // An absent optional byte[], short[] or struct returns null.
        if (!find(tag, required))
            return null;
        if (proto instanceof byte[] && headType == BYTES) {
            // The element-type head is read but not checked.
            readHead();
            int n = readCount();
            if (n < 0 || n > data.length - pos)
                throw new IOException("end of data");
            byte[] b = new byte[n];
            System.arraycopy(data, pos, b, 0, n);
            pos += n;
            return b;
        }
        if (proto instanceof short[] && headType == LIST) {
            short[] a = new short[readCount()];
            for (int i = 0; i < a.length; i++)
                a[i] = (short) readLong(0, true);
            return a;
        }
        if (proto instanceof JceStruct && headType == STRUCT_BEGIN) {
            ((JceStruct) proto).readFrom(this);
            // Fields readFrom left unread, and the end head, are skipped so the stream sits after
            // the struct.
            skipToStructEnd();
            return proto;
        }
        throw new IOException("field " + tag + " has type " + headType);
    }
}
