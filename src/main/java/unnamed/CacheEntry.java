package unnamed;

import java.util.Vector;

/** Parser of a content cache message.
  * <p><code>readChunk()</code> reads the message's data piece by piece,
  * parses each piece as soon as it is read, and returns the objects parsed.
  * Trailing data that cannot be parsed whole is kept and parsed joined to the next piece.
  */
public final class CacheEntry {

  /** The target request. */
  HttpRequest target;

  /** The info of the cache item being parsed. */
  BrokerContentInfo textInfo;

  /** The meta information of the cache message's content. */
  BrokerTransferResponse response;

  /** The message's total length; parsing stops once the bytes read pass it. */
  int totalSize;

  /** The cookies in the cache message. */
  Vector[] cookies;

  /** The parse position in the current data. */
  int offset;

  /** The total bytes read: the bytes parsed plus the bytes of the HTTP message head. */
  int bytesConsumed;

  /** The data read so far while a text cache item is parsed. */
  int blockBytes;
    
  /** The data left unparsed by the last piece read. */
  byte[] pending;

  /** The content data parsed so far. */
  DataBuffer output = new DataBuffer();

  /** The info of an image cache item. */
  BrokerContentInfo imageInfo;

  /** The info of a cache item of another type. */
  BrokerContentInfo otherInfo;

  /** Parser state: 2 reading the message head; 3 reading a cache item's info;
    * 4 plain text; 5 image data; 6 another type. */
  byte state = 2;

  /** Passes a piece of received data to the parser and returns the data parsed and ready to write.
    * When the data ends in half of a cache item's info, that half is
    * kept, joined to the data passed by the next call into a whole,
    * and checked again.
    * @para request the request being downloaded.
    * @para data the piece of data read.
    * @para offset where the piece starts in data.
    * @para len the data's length.
    * @para notEnd <code>false</code> when the data is the last piece of
    * the message, otherwise a middle piece.*/
  public final Object[] readChunk (HttpRequest request, byte[] data, int offset
   ,int len, boolean notEnd)
  {
    // Null data or a non-positive length returns null, not an empty array, so callers must handle
    // both results.
    if (data == null || len <= 0) return null;
    output.reset();
    try {
      if (data != null && len > 0)
      {
        if (pending != null && pending.length > 0)
        {
          // The pending tail goes first so that a record split across two chunks is rebuilt in
          // order; 3 pending bytes plus a 10-byte chunk give a 13-byte buffer.
          byte[] newdata = new byte[len + pending.length];
          System.arraycopy(pending, 0, newdata, 0, pending.length);
          System.arraycopy(data, offset, newdata, pending.length, len);
          data = newdata;
          offset = 0;
          len = data.length;
          pending = null;
        }
        else
        {
          // The parsers below read from index 0 and treat data.length as the end, so a slice of a
          // larger array is first copied into its own array.
          if (offset != 0 || len != data.length)
          {
            byte[] newdata = new byte[len];
            System.arraycopy(data, offset, newdata, 0, len);
            data = newdata;
            offset = 0;
            len = data.length;
          }
        }
      }
      else
        data = null;
      // The parse position always starts at 0 here, because every path above leaves offset at 0.
      this.offset = offset;
      
      boolean result = false;
      len = data.length;

      // Parses the data
      while (true)
      {
        // The HTTP message head at the start.
        if (state == 2 && (result = parseResponse(data))) break;
          
        // Parses a cache item's info.
        if (state == 3)
        {
          BrokerContentInfo info = parseContentInfo(data);
          // Null means the next info record is incomplete; its bytes stay from this.offset on and
          // are kept as pending.
          if (info == null) break;
          else
            switch (info.status)
            {
            // Status 0, 1 and 4 are streamed as text into the target request.
            case 1:  case 0:  case 4:
              state = 4;
              blockBytes = 0;
              textInfo = info;
              parseHeaders(textInfo.value, request);
              String fileUrl = request.getHeader("FileURL");
              // FileURL takes priority over CurUrl for the label, and only FileURL also sets
              // method 54.
              if (fileUrl != null && fileUrl.length() > 0)
              {
                request.kind = 54;
                request.label = fileUrl;
              }
              else
              {
                String trueUrl = request.getHeader("CurUrl");
                if(trueUrl!=null && trueUrl.length()>0)
                  request.label = trueUrl;
              }
              break;

            case 5: // an image
              state = 5;
              imageInfo = info;
              break;

            default:
              state = 6;
              otherInfo = info;
              break;
            }
        }

        // The content of a plain text cache item.
        if (state == 4)
        {
          BrokerContentInfo info = textInfo;
          len = data.length;
          int size = info.size;
          if (target == null) target = request;
          // The gap is capped so that no write passes the end of the item; with size 100,
          // blockBytes 80 and 50 bytes left, the gap is 20.
          int gap = len - this.offset + blockBytes <= size ? len - this.offset
           :size - blockBytes;
          blockBytes += gap;
          if (blockBytes == size) state = 3;
          // The last argument stays true while more bytes of this item are still expected.
          target.writeData(data, this.offset, gap, blockBytes != size);
          output.add(target);
          this.offset += gap;
          bytesConsumed += gap;
          result = len - this.offset > 0 ? false : true;
        }

        // Image content.
        else if (state == 5)
        {
          HttpRequest req = request;
          len = data.length;
          BrokerContentInfo info = imageInfo;
          int size = info.size;

          // An image is handled only when all of its bytes are in the buffer; otherwise the loop
          // stops and the rest is carried over.
          if (len - this.offset < size)
            result = true;
          else
          {
            result = len - this.offset > size ? false : true;
            // Each image gets its own request, 52, with status fields copied from the page request
            // and the page label as Referer.
            HttpRequest imageRequest = new HttpRequest(52, info.name, null);
            imageRequest.contentLength = size;
            imageRequest.owner = req.owner;
            imageRequest.requestId = req.requestId;
            imageRequest.token = req.token;
            imageRequest.priority = req.priority;
            imageRequest.cancelled = req.cancelled;
            imageRequest.setHeader("Referer", req.label);
            req = imageRequest;
            parseHeaders(info.value, req);
            req.setHeader("wImgCacheFNV", String.valueOf(info.port));
            req.writeData(data, this.offset, info.size, false);
            output.add(req);
            this.offset += imageInfo.size;
            bytesConsumed += imageInfo.size;
            state = 3;
            imageInfo = null;
          }
        }

        // A cache item of another type.
        else if (state == 6)
        {
          len = data.length;
          BrokerContentInfo info = otherInfo;
          int size = info.size;
          // Items of other types are skipped whole and add nothing to the output.
          if (len - this.offset < size)
            result = true;
          else
          {
            result = len - this.offset > size ? false : true;
            this.offset += info.size;
            bytesConsumed += info.size;
            state = 3;
            otherInfo = null;
          }
        }

        // Leaves the parse loop once the whole message is parsed, or when data is left but
        // nothing more can be parsed.
        if (result || this.bytesConsumed > this.totalSize ||
         this.offset >= data.length) break;
      }

      // Checks whether all the data was parsed.
      if (this.offset < len && notEnd)
      {
        int start = this.offset;
        this.pending = new byte[data.length - this.offset];
        byte[] pending = this.pending;
        System.arraycopy(data, start, pending, 0, pending.length);
      }
      } catch (Exception e)
        {
        }
        return output.toObjectArray();
  }

  /** Tries to read a data length from the data.
    * @param data the data.
    * @param offset the offset in the data.
    * @result the length of the binary cache item.*/
  private static int readLength (byte[] data, int offset)
  {
    try {
      int len = data.length;
      // A 4-byte length prefix and the full record must be present; -1 means wait for more data.
      // The length counts from offset, because callers advance by exactly len.
      if (len - offset < 4) return -1;
      len = MiscUtils.readIntAt (data, offset);
      if (data.length - offset < len)
        return -1;
      else
        return len;
    }
    catch (Exception e) {}
    return -1;
  }

  /** Parses the HTTP message head at the start of the message. */
  private boolean parseResponse (byte[] b)
  {
    try {
      int len = readLength (b, 0);
      if (len >= 0)
      {
        UniPacket packet = new UniPacket();
        packet.setEncoding("utf-8"); 
        packet.decode (b);
        response = new BrokerTransferResponse();
        response = (BrokerTransferResponse)packet.get (response,
         "BrokerTransferResponse");
        // Worked example: a 40-byte header and bodyLength 1000 give a totalSize of 1040.
        totalSize = len + response.bodyLength;
        offset = len;
        bytesConsumed = offset;
        state = 3;
        // Returning false keeps the parse loop running into state 3.
        return false;
      }
    }
    catch (Exception e) {}
    return true;
  }

  /** Parses one cache item's info.
    * @para b the whole binary HTTP message data before the cache item's info.
    * @result the BrokerContentInfo parsed, or null when parsing fails.*/
  private BrokerContentInfo parseContentInfo (byte[] b)
  {
    try {
      int len = readLength (b, offset);
      if (len < 0) return null;
      byte[] requestData = new byte[len];
      System.arraycopy (b, offset, requestData, 0, len);
      UniPacket packet = new UniPacket();
      packet.setEncoding("UTF-8");
      packet.decode(requestData);
      BrokerContentInfo info = (BrokerContentInfo)packet.get(
       new BrokerContentInfo(), "BrokerContentInfo");
      // The position advances only after decoding succeeds, so a failed decode leaves offset and
      // bytesConsumed unchanged.
      offset += len;
      bytesConsumed += len;
      return info;
    } catch (Exception e){}
    return null;
  }

  /** Parses a cache item's header.
    * @para str the header text.
    * @para request the request the header goes into.
    * @result the status code of the status line, 200 for an empty header, -2 for a bad format.*/
  private int parseHeaders (String str, HttpRequest request)
  {
    if (str == null) return 200;
    try {
      str = str.trim();
      if (str.length() == 0) return 200;
      int code = -1;
      Vector cookieName, cookieValue;
      // Later calls reuse the same vectors, so cookies from every item build up in arrival order.
      if (cookies == null)
      {
        cookies = new Vector [2];
        cookieName = new Vector();
        cookieValue = new Vector();
      }
      else {
        cookieName = (cookies[0]);
        cookieValue = (cookies[1]);
      }
      String[] lines = MiscUtils.splitString (str, "\r\n");
      for (int i = 0; i < lines.length; i ++)
      {
        if (i == 0)
        {
          // The second token of the status line is the code, so "HTTP/1.1 404 Not Found" gives
          // 404; if it is not a number, code stays -1.
          String[] info = MiscUtils.splitString (lines [i].toString(), " ");
          if (info.length < 2) return -2;
          else {
            try {
              code = Integer.parseInt (info [1].trim());
            }
            catch (Exception e) {}
          }
        }
        else
        {
          int pos = (lines [i].trim()).indexOf (':');
          // pos > 0 skips lines that have no name before the colon.
          if (pos > 0)
          {
            String name = (lines [i].trim()).substring (0, pos).trim();
            String value =
             (lines [i].trim()).substring (pos + 1, lines [i].trim().length())
             .trim();
              
            // Set-Cookie and Set-QCookie lines are collected, duplicates included, instead of
            // being set as headers.
            if ("Set-Cookie".equals (name) || "Set-QCookie".equals (name))
            {
              cookieName.addElement (name);
              cookieValue.addElement (value);
            }
            else
              request.setHeader( name, value);
          }
        }
      }
      cookies[0] = cookieName;
      cookies[1] = cookieValue;
      return code;
    } catch (Exception e) {}
    return -2;
  }
}
