/*
 * Holds a parsed packet element with a code, name, header and body buffers and items, plus a raw
 * byte array that appendData grows chunk by chunk and that attribute lookups search.
 */
package unnamed;

import java.util.Vector;

public final class DataPacket extends PageElement {
    public short code;
    public String name;
    public DataBuffer header = new DataBuffer();
    public DataBuffer body = new DataBuffer();
    public byte[] data;
    public Vector items = new Vector();
    public byte encoding = 3;
    public int colorMask = 16777215;

    public DataPacket() {
        super(null);
    }

    /**
     * Ignores null or empty chunks, keeps the first as is and copies later ones onto the end; 10
     * bytes plus 6 give a new 16-byte array.
     */
    public final void appendData(byte[] data) {
        if (data != null && data.length != 0) {
            if (this.data == null) {
                this.data = data;
            } else {
                byte[] merged = new byte[this.data.length + data.length];
                System.arraycopy(this.data, 0, merged, 0, this.data.length);
                System.arraycopy(data, 0, merged, this.data.length, data.length);
                this.data = merged;
            }
        }
    }

    /**
     * Searches only the bodyStart and bodyLength range of data, passing the fixed value 33 along
     * with tag.
     */
    public final int readIntAttribute(short tag) {
        return BinaryDocumentParser.findIntAttribute((short) 33, tag, this.bodyStart, this.bodyLength, this.data);
    }
}
