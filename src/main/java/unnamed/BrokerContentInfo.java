/*
 * Writes and reads a tagged record of two shorts, three bytes, two strings, an int and a port to
 * and from a JceStream, with writeTo and readFrom using the same tag for each field; getLabel
 * returns a fixed type name.
 */
package unnamed;

import java.io.IOException;

public final class BrokerContentInfo extends JceStruct
{
    private byte kind;
    private short version;
    public byte status;
    private short code;
    public String name;
    public String value;
    public int size;
    public short port;
    private byte level;
    public final String getLabel() {
      return "MTT.BrokerContentInfo";
  }

    /**
     * Writes the fields under tags 0 to 7 and then 9; tag 8 is not used. These tags must match the
     * ones read in readFrom.
     */
    public final void writeTo(final JceStream i) throws IOException {
      i.write(this.version,0);
      i.write(this.kind,1);
      i.write(this.status,2);
      i.write(this.code,3);
      i.write(this.name, 4);
      i.write(this.value, 5);
      i.write(this.size,6);
      i.write(this.port,7);
      i.write(this.level,9);
  }
  
  /**
   * Tags 0 to 6 are read as required and tags 7 and 9 as optional. Each value comes back as a long
   * and is narrowed by casts, so out-of-range values are truncated to their low bits rather than
   * rejected.
   */
  public final void readFrom(final JceStream i) throws IOException {
      this.version = (short)(int)i.readLong(0,true);
      this.kind = (byte)(int)i.readLong(1,true);
      this.status = (byte)(int)i.readLong(2,true);
      this.code = (short)(int)i.readLong(3,true);
      this.name=i.readString(4,true);
      this.value=i.readString(5,true);
      this.size=(int)i.readLong(6,true);
      this.port = (short)(int)i.readLong(7,false);
      this.level = (byte)(int)i.readLong(9,false);
  }

}
