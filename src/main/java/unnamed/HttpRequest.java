package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds one request's settings and headers, gathers response bytes through writeData, and lets a
 * request list be searched by requestId through compare.
 */
public final class HttpRequest implements ObjectComparator {

   public int kind = 50;

   public String url;

   public String label;

   public String method = "GET";

   public Hashtable headers = new Hashtable();

   public byte[] body;

   public boolean moreData = true;

   public byte[] responseBody;

   private boolean moreWritten = true;

   DataBuffer buffer;

   public byte[] payload;

   public int responseCode = -1;

   public long contentLength;

   public long declaredLength;

   public boolean cached;

   public int priority = 1;

   public boolean cancelled = false;

   public boolean redirected = false;

   public long startTime = 0;

   public boolean closed = false;

   public String owner = "";

   public String requestId = null;

   public String token = null;

   public boolean needsAuth = false;

   public boolean ready = false;

   public Vector pendingItems = new Vector();

   public int[] indexes;

   public byte[][] chunks;

   public byte status = -1;

   public RequestContext upload;

   public BrokerSecurityResponse securityNotice;

   public int bytesRead = 0;

   public boolean enabled = true;

   public short[] msIds;

   public int userId;

   public Response pushResponse;

   public byte fontSize;

   public boolean debug, useLogin, keepAlive;

   public int port;

   // Constructors
   public HttpRequest(String url) {

      // Delegates with kind 50 and no request body.
      this(50, url, null);

   }

   public HttpRequest(int kind, String url, byte[] body) {

      this.kind = kind;
      this.url = url;
      this.label = url;

      if (body == null) {

         this.body = null;

      } else {

         this.body = body;

      }

      // The accumulator for writeData. Its growth increment is set to 512 before any bytes are
      // appended.
      this.buffer = new DataBuffer((byte) 1);
      this.buffer.setGrowthIncrement(512);

      // Taken at construction in milliseconds, not when the request is sent.
      this.startTime = System.currentTimeMillis();

   }

   public final String getUrl() {

      return this.url;

   }

   // setUrl trims the url and resets label to it
   public final void setUrl(String newUrl) {

      // newUrl must not be null, because trim would throw NullPointerException. The label follows
      // the trimmed url.
      this.url = newUrl.trim();
      this.label = this.url;

   }

   public final String getLabel() {

      return this.label;

   }

   public final String getRequestId() {

      return this.requestId;

   }

   public final int getKind() {

      return this.kind;

   }

   public final long getContentLength() {

      return this.contentLength;

   }

   public final void setHeader(String key, String value) {

      // A null key or value is silently ignored, since Hashtable rejects nulls.
      if (value != null && key != null) {

         this.headers.put(key, value);

      }

   }

   public final String getHeader(String key) {

      return (String) this.headers.get(key);

   }

   public final String removeHeader(String key) {

      String result = null;
      Object value;
      if ((value = this.headers.remove(key)) != null) {

         result = (String) value;

      }

      return result;

   }

   public final String getToken() {

      return this.token;

   }

   public final void setPayload(byte[] data, boolean flag) {

      this.payload = data;
      // Both more-data flags drop to false until a later writeData with more set, or reset,
      // restores them.
      this.moreData = false;
      this.moreWritten = false;

   }

   public final byte[] getPayload() {

      return this.payload;

   }

   /**
    * Synchronized with readResponse and reset, so appends and drains never interleave. Null data
    * or a non-positive length appends nothing.
    */
   public final synchronized void writeData(byte[] data, int off, int length, boolean more) {

      if (data != null) {

         if (this.buffer != null && length > 0) {

            this.buffer.addBytes(data, off, length);

            // trim the buffer once it exceeds the max page size
            if (this.buffer.size() > AppConfig.maxPageSize) {

               this.buffer.trim();

            }

         }

      }

      // This is updated even when nothing is appended, so a final call with null data can still
      // mark the end of the response.
      this.moreWritten = more;

   }

   public final synchronized byte[] takeResponse() {

      // Returns whatever is buffered now; it does not wait for more data.
      return this.readResponse(Integer.MAX_VALUE);

   }

   private synchronized byte[] readResponse(int capacity) {

      if (this.buffer != null) {

         int totalLength = this.buffer.size();

         if (totalLength > Integer.MAX_VALUE) {

            // this is the max byte array size we expose
            this.responseBody = this.buffer.drainBytes(0, Integer.MAX_VALUE);
            this.moreData = true; // set regardless

         } else {

            // The buffer is copied out and then emptied, so each call returns only the bytes
            // written since the previous call. moreData mirrors the last writeData flag.
            this.responseBody = this.buffer.toByteArray();
            this.moreData = this.moreWritten;
            this.buffer.reset();

         }

      }

      // With a null buffer, the previous responseBody is returned again.
      return this.responseBody;

   }

   public final byte[] getResponseBody() {

      return this.responseBody;

   }

   public final synchronized void reset() {

      this.moreData = true;
      this.responseBody = null;
      this.moreWritten = true;
      this.buffer.reset();

   }

   public final String getOwner() {

      return this.owner;

   }

   public final boolean isCancelled() {

      return this.cancelled;

   }

   public final void close() {

      this.closed = true;

      if (this.upload != null) {

         // The handle is closed before fileHandle is set to -1 and the upload dropped. A second
         // close finds upload null and does nothing more.
         FileUtil.closeHandle(this.upload.fileHandle);
         this.upload.fileHandle = -1;
         this.upload = null;

      }

   }

   /**
    * A match returns 0 and anything else returns -1, and a null key never matches. item must be an
    * HttpRequest and key a String, or the casts throw ClassCastException.
    */
   public final int compare(Object item, Object key) {

      HttpRequest request = (HttpRequest) item;
      String id;
      return (id = (String) key) != null && id.equals(request.requestId) ? 0 : -1;

   }

   /**
    * Applies the same test as compare.
    */
   public final int compareReversed(Object item, Object key) {

      HttpRequest request = (HttpRequest) item;
      String id;
      return (id = (String) key) != null && id.equals(request.requestId) ? 0 : -1;

   }

   public final void setResponseCode(int responseCode) {

      this.responseCode = responseCode;

   }

   public final boolean isReady() {

      return this.ready;

   }

}
