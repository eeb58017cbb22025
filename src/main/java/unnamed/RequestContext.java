/*
 * A request record serialized as numbered fields into a JceStream, with getLabel giving its struct
 * name. writeTo writes most fields by tag and skips several whose values match their defaults.
 * requestType selects an extra group: 1 adds script-event tags 41 to 44, and 2 adds file tags 50
 * to 58.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class RequestContext extends JceStruct {

  public byte requestType = 0;

  public byte[] guid = new byte[0];

  public String qua = "";

  public String languageCode = "";

  public String cookie = "";

  public short ownerId;

  public String channel = "";

  public short screenWidth;

  public short screenHeight;

  public byte fontHeight;

  public byte fontSize;

  public byte[] charWidths = new byte[0];

  public byte flags = 0;

  public short timeout;

  public String url = "";

  public String headers = "";

  public String charset = "";

  public byte gzip = 1;

  public byte imageMode = 3;

  public short sliceSize = 50;

  public Vector extras;

  public int pageIndex;

  public int pageCount;

  public byte mode;

  public byte[] payload = new byte[0];

  public byte jsEvent;

  public int jsNode;

  public int[] ids;

  public byte[][] blobs;

  public String boundary;

  public String mimeType;

  public String fileName;

  public String fieldName;

  public byte status;

  public int fileSize;

  public int endTime;

  public int limit;

  public byte reserved = 0;

  public byte enableCache = 1;

  public String filePath;

  public int fileHandle;

  public int languageId = 200;

  public final String getLabel() {
    return "MTT.BrokerSimplifiedRequest";
  }

  public final void writeTo(JceStream out) throws IOException {
    // Fields that still hold their defaults are not written: type 0, 240x320 screen, font height
    // 0, "utf-8", gzip 1, image mode 3, slice size 50.
    if (requestType != 0) {
      out.write(requestType, 0);
    }
    out.write(guid, 1);
    out.write(qua, 2);
    out.write(languageCode, 3);
    out.write(cookie, 4);
    out.write(ownerId, 5);
    out.write(channel, 6);
    // Width and height are written together when either one differs. For example, 240x400 writes
    // both tags 10 and 11.
    if (screenWidth != 240|| screenHeight != 320) {
      out.write(screenWidth, 10);
      out.write(screenHeight, 11);
    }
    if (fontHeight != 0) {
      out.write(fontHeight, 12);
    }
    out.write(fontSize, 13);
    out.write(charWidths, 14);
    out.write(flags, 15);
    out.write(timeout, 20);
    out.write(url, 21);
    out.write(headers, 22);
    // The check ignores case, so "UTF-8" is skipped as well. A null charset is written.
    if ( !"utf-8".equalsIgnoreCase(charset)) {
      out.write(charset, 23);
    }
    if (gzip != 1) {
      out.write(gzip, 24);
    }
    if (imageMode != 3) {
      out.write(imageMode, 25);
    }
    if (sliceSize != 50) {
      out.write(sliceSize, 26);
    }
    out.write(extras, 27);
    // Page index and count are sent as a pair, and only when the index is above 0.
    if (pageIndex > 0) {
      out.write(pageIndex, 29);
      out.write(pageCount, 30);
    }
    out.write(mode, 31);
    out.write(payload, 40);

    // Type 2 always writes 0 for tags 54 and 58, whatever status and reserved hold.
    if (requestType == 1) {
      out.write(jsEvent, 41);
      out.write(jsNode, 42);
      out.write(ids, 43);
      out.write(blobs, 44);
    }
    else if (requestType == 2) {
      out.write(boundary, 50);
      out.write(mimeType, 51);
      out.write(fileName, 52);
      out.write(fieldName, 53);
      out.write((byte) 0, 54);
      out.write(fileSize, 55);
      out.write(endTime, 56);
      out.write(limit, 57);
      out.write((byte) 0, 58);
    }

    out.write(enableCache, 59);
    out.write(languageId, 60);
  }

}
