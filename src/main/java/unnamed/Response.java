package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Parsed response body of MTT.BrokerSimplifiedPushResponse.
 * <p>Fields decoded by {@link #readFrom(JceStream)}:</p>
 * <ul>
 *   <li>{@code resultCode} &mdash; read as long, tag 0</li>
 *   <li>{@code idList} &mdash; short[], tag 1</li>
 *   <li>tag 2 (read and discarded)</li>
 *   <li>tag 3 (read and discarded)</li>
 *   <li>tag 4 (read and discarded)</li>
 *   <li>{@code entries} &mdash; Vector of byte[], tag 5</li>
 *   <li>{@code flagList} &mdash; short[], tag 6</li>
 * </ul>
 */
public final class Response extends JceStruct {

  public int resultCode;
  public short[] idList;
  public Vector entries;
  public short[] flagList;

  public final void readFrom(JceStream stream) throws IOException {
    // Tag 0 is read as a long and narrowed to int.
    this.resultCode = (int) stream.readLong(0, false);
    this.idList = (short[]) stream.readObject((byte) 1, 1, false);
    // Tags 2 to 4 are read only to move past them; their values are dropped.
    stream.readObject((byte) 1, 2, false);
    stream.readObject((byte) 1, 3, false);
    stream.readObject((byte) 0, 4, false);
    this.entries = new Vector();
    // entries is seeded with one empty byte[] before the tag-5 readVector call, and is then
    // replaced by the returned Vector.
    this.entries.addElement(new byte[0]);
    this.entries = stream.readVector(this.entries, 5, false);
    this.flagList = (short[]) stream.readObject((byte) 1, 6, false);
  }

  public final String getLabel() {
    return "MTT.BrokerSimplifiedPushResponse";
  }
}
