/*
 * Decodes a response message from a tagged JCE stream into public fields. readFrom reads tags in
 * ascending order from 0 to 110. Each value is narrowed to its field's type, and tags 0, 53, 80
 * and 82 are read and dropped. Every vector and the map is first seeded with one prototype element
 * or entry, which tells the stream what element type to build. getLabel returns the fixed struct
 * name.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Response message decoded from a tagged JCE stream; fields not present in the stream keep the
 * defaults set by readFrom, since every read passes false for required.
 */
public final class LiteResponse extends JceStruct
{
    /**
     * Byte array fields start as empty arrays; readFrom replaces each with what readObject returns
     * for its tag.
     */
    public byte[] clientKey = new byte[0];
    public byte[] serverKey = new byte[0];
    public int resultCode;
    public Vector urlList = null;
    public Vector hostList = null;
    public byte[] signature = new byte[0];
    public byte[] nonce = new byte[0];
    public byte[] iv = new byte[0];
    public Vector blobs = null;
    public int flags;
    public String host;
    public String path;
    public String message;
    public byte[] checksum;
    public Hashtable attributes;
    public int offset;
    public int count;
    public int total;
    private Vector sessionIds;
    public Vector versions;
    public Vector names;
    private Vector addresses;
    private Vector labels;
    private Vector codes;
    public int mode;
    public Vector extras = null;
    public int level;
    public byte[] payload = new byte[0];
    public int retryCount;
    public int expireTime;
    public byte status;
    public String title;
    public String description;
    public byte kind;

    public final void readFrom(final JceStream stream) throws IOException
    {
        // Tag 0 is read only to move past it. Reads run strictly by rising tag number, so a new
        // field belongs at its tag's position in this sequence.
        stream.readLong(0, false);
        this.clientKey = (byte[])stream.readObject((byte)0, 31, false);
        this.serverKey = (byte[])stream.readObject((byte)0, 32, false);
        // readLong yields a long, and the cast keeps only its low 32 bits.
        this.resultCode = (int)stream.readLong(33, false);
        // each vector gets one sample element so the stream knows the element type
        this.urlList = new Vector();
        this.urlList.addElement("");
        this.urlList = stream.readVector(this.urlList, 34, false);
        this.hostList = new Vector();
        this.hostList.addElement("");
        this.hostList = stream.readVector(this.hostList, 35, false);
        this.signature = (byte[])stream.readObject((byte)0, 36, false);
        this.nonce = (byte[])stream.readObject((byte)0, 37, false);
        this.iv = (byte[])stream.readObject((byte)0, 38, false);
        this.flags = (int)stream.readLong(50, false);
        this.host = stream.readString(51, false);
        this.path = stream.readString(52, false);
        // Tags 53, 80 and 82 are consumed in sequence, but their values are discarded.
        stream.readString(53, false);
        stream.readLong(80, false);
        this.message = stream.readString(81, false);
        stream.readString(82, false);
        this.checksum = (byte[])stream.readObject((byte)0, 83, false);
        this.sessionIds = new Vector();
        this.sessionIds.addElement("");
        this.sessionIds = stream.readVector(this.sessionIds, 86, false);
        this.versions = new Vector();
        this.versions.addElement("");
        this.versions = stream.readVector(this.versions, 87, false);
        this.names = new Vector();
        this.names.addElement("");
        this.names = stream.readVector(this.names, 88, false);
        this.addresses = new Vector();
        this.addresses.addElement("");
        this.addresses = stream.readVector(this.addresses, 89, false);
        this.labels = new Vector();
        this.labels.addElement("");
        this.labels = stream.readVector(this.labels, 90, false);
        this.codes = new Vector();
        // This prototype is an Integer rather than a string, so elements of tag 91 are decoded as
        // numbers.
        this.codes.addElement(new Integer(0));
        this.codes = stream.readVector(this.codes, 91, false);
        this.mode = (int)stream.readLong(92, false);
        this.extras = new Vector();
        this.extras.addElement("");
        this.extras = stream.readVector(this.extras, 93, false);
        this.level = (int)stream.readLong(94, false);
        this.payload = (byte[])stream.readObject((byte)0, 95, false);
        this.retryCount = (int)stream.readLong(96, false);
        this.expireTime = (int)stream.readLong(97, false);
        // Narrowing through int to byte keeps the low 8 bits, so 300 becomes 44.
        this.status = (byte)(int)stream.readLong(98, false);
        this.title = stream.readString(99, false);
        this.description = stream.readString(100, false);
        this.kind = (byte)(int)stream.readLong(101, false);
        // The prototype entry pairs an Integer key with a vector holding one string, giving
        // readMap both the key type and the value type for tag 102.
        this.attributes = new Hashtable();
        final Vector vector = new Vector(1);
        vector.addElement("");
        this.attributes.put(new Integer(0), vector);
        this.attributes = stream.readMap(this.attributes, 102, false);
        this.offset = (int)stream.readLong(103, false);
        this.count = (int)stream.readLong(104, false);
        this.total = (int)stream.readLong(105, false);
        // An empty byte array as prototype makes each element of tag 110 decode as a byte array.
        this.blobs = new Vector();
        final byte[] array = new byte[0];
        this.blobs.addElement(array);
        this.blobs = stream.readVector(this.blobs, 110, false);
    }

    public final String getLabel()
    {
        // Fixed name identifying this struct type, independent of any decoded field.
        return "MTT.LiteRsp";
    }
}
