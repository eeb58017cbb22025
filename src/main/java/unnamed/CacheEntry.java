package unnamed;

import java.util.Vector;

/** 内容缓存报文解析器。
  * <p><code>readChunk()</code>方法分段读入报文的数据，
  * 每段读入后就立即解析，返回解析出的请求对象。
  * 不能完整解析的尾部数据被暂存，与下一段数据拼接后再解析。
  */
public final class CacheEntry {

  /** 目标请求。*/
  HttpRequest target;

  /** 当前正在解析的缓存项信息。*/
  BrokerContentInfo textInfo;

  /** 缓存报文内容的元信息。*/
  BrokerTransferResponse response;

  /** 报文的总长度，已读取的字节数超过它时停止解析。*/
  int totalSize;

  /** 缓存报文中的cookie。*/
  Vector[] cookies;

  /** 当前数据中的解析位置。*/
  int offset;

  /** 已读取的总字节数，该数值等于已解析的总字节数加上HTTP报文头的总字节数。*/
  int bytesConsumed;

  /** 解析文本缓存项时，累计读入的数据量。*/
  int blockBytes;
    
  /** 上一次分次读入时剩余的未能成功解析的数据。*/
  byte[] pending;

  /** 当前已经成功解析完的内容数据。*/
  DataBuffer output = new DataBuffer();

  /** 图片类型的缓存项信息。*/
  BrokerContentInfo imageInfo;

  /** 其它类型的缓存项信息。*/
  BrokerContentInfo otherInfo;

  /** 解析器状态：2读取报文头；3读取缓存项信息；
    * 4普通文本；5图片数据；6其它类型。*/
  byte state = 2;

  /** 将一段接收到的数据传入解析器，返回已解析完可以写入的数据。
    * 如果传入的数据的最尾部正好是一个半截的缓存项信息，该半截
    * 数据被暂时存放，由下一次调用该方法时传入的数据拼接成一个完整
    * 的数据，并被重新检测。
    * @para request 正在下载的请求。
    * @para data 读入的分段数据。
    * @para offset data中分次读入数据开始的位置。
    * @para len 数据长度。
    * @para notEnd 如果为<code>false</code>，则传入的数据应该是这个报文
    * 传输的最后一段数据，否则是一个中间段。*/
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

      // 这段代码进行分析数据
      while (true)
      {
        // 最开头的HTTP报文头。
        if (state == 2 && (result = parseResponse(data))) break;
          
        // 解析缓存项信息。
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

            case 5: // 图片
              state = 5;
              imageInfo = info;
              break;

            default:
              state = 6;
              otherInfo = info;
              break;
            }
        }

        // 普通文本类的缓存项内容。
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

        // 图片内容。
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

        // 其它类型的缓存项。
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

        // 如果已经解析完所有的报文内容，或者读入的数据没读完但是没有数据
        // 能解析了，退出解析循环。
        if (result || this.bytesConsumed > this.totalSize ||
         this.offset >= data.length) break;
      }

      // 判断数据是否能全部解析完。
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

  /** 试图从数据中读取数据长度。
    * @param data 数据。
    * @param offset 数据中偏移值。
    * @result 二进制缓存项的长度。*/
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

  /** 解析报文起始的HTTP报文头。*/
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

  /** 解析一个缓存项信息。
    * @para b 缓存项信息前面的整个HTTP报文二进制数据。
    * @result 解析后返回的BrokerContentInfo对象，没有解析成功返回null。*/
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

  /** 解析缓存项的头部信息。
    * @para str 头部信息文本。
    * @para request 用于放置头部信息的请求对象。
    * @result 状态行中的状态码，头部为空时200，格式错误时-2。*/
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
