/*
 * Encodes and decodes a request envelope with JceStream: writeTo writes ten fields under tags 1 to
 * 10, and readFrom reads the same tags back, passing true for each.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class RequestPacket extends JceStruct {
    public short version;
    private byte packetType;
    private int flags;
    public int requestId;
    public String servantName;
    public String funcName;
    public byte[] buffer;
    private int timeout;
    private Hashtable context;
    private Hashtable status;

    /**
     * Field tags 1 to 10 fix the wire layout; readFrom must read the same tags with matching types.
     */
    public final void writeTo(JceStream builder) throws IOException {
        builder.write(this.version, 1);
        builder.write(this.packetType, 2);
        builder.write(this.flags, 3);
        builder.write(this.requestId, 4);
        builder.write(this.servantName, 5);
        builder.write(this.funcName, 6);
        builder.write(this.buffer, 7);
        builder.write(this.timeout, 8);
        builder.write(this.context, 9);
        builder.write(this.status, 10);
    }

    public final void readFrom(JceStream reader) throws IOException {
        // Narrows through int to short, so an out-of-range value wraps: 70000 becomes 4464.
        this.version = (short) (int) reader.readLong(1, true);
        this.packetType = (byte) (int) reader.readLong(2, true);
        this.flags = (int) reader.readLong(3, true);
        this.requestId = (int) reader.readLong(4, true);
        this.servantName = reader.readString(5, true);
        this.funcName = reader.readString(6, true);
        // The result of readObject is cast to byte[], so a value of another type throws
        // ClassCastException.
        this.buffer = (byte[]) reader.readObject((byte) 0, 7, true);
        this.timeout = (int) reader.readLong(8, true);

        // Each map is seeded with one empty-string key and value before readMap; the field then
        // holds whatever readMap returns, not necessarily the seeded table.
        this.context = new Hashtable();
        this.context.put("", "");
        this.context = reader.readMap(this.context, 9, true);

        this.status = new Hashtable();
        this.status.put("", "");
        this.status = reader.readMap(this.status, 10, true);
    }

    public final String getLabel() {
        return "com.qq.taf.RequestPacket";
    }
}
