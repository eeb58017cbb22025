/*
 * Worker thread that, while its owner is active, takes HTTP requests from the owner's queue, sends
 * each over an HttpConnection and posts progress, results and failures to the owner's event
 * dispatcher. executeRequest builds what is actually sent, wrapping types 55 and 101 into broker
 * POSTs, and follows 301/302 redirects. It hands 200/206 answers to readBody, which reads
 * 1024-byte pieces, through gzip when the answer has a Content-Encoding, and posts them a page at
 * a time or at the end. The connection and streams are kept in fields so that closeStreams and
 * closeIfIdle can close them, and isCancelled is checked between steps so a closed owner or
 * request stops the work.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;

final class RequestListener extends Thread
{
  /**
   * Identity of the request in progress; both are null while no request is running, which
   * closeIfIdle reads as idle.
   */
  String requestId = null;
  String ownerId = null;
  /**
   * Read by isCancelled; cleared before each request is taken and again before it is executed.
   */
  boolean aborted = false;
  /**
   * Permits another attempt after a connection failure; reset for each request and kept across the
   * recursive executeRequest calls.
   */
  private boolean retryAllowed = true;
  private HttpConnection connection = null;
  private DataInputStream inputStream = null;
  OutputStream outputStream = null;
  /**
   * Time a request last started or finished; closeStreams sets it to 0, which keeps closeIfIdle
   * from acting until the next request.
   */
  private long idleTimestamp = 0L;

  private final HttpCommunicator owner;
  
  RequestListener(HttpCommunicator source)
  {
    owner = source;
    this.requestId = null;
    this.ownerId = null;
    this.aborted = false;
    this.retryAllowed = true;
    this.connection = null;
    this.inputStream = null;
    this.outputStream = null;
    this.idleTimestamp = 0L;
  }

  /**
   * Each pass clears the per-request state, takes a request for the server host and executes it;
   * any Throwable is swallowed so one bad request does not end the loop.
   */
  public final void run()
  {
    while (HttpCommunicator.isActive(owner))
    {
      try
      {
        aborted = false;
        retryAllowed = true;
        this.requestId = null;
        this.ownerId = null;
        HttpRequest pending;
        // Threads at priority 5 take from queue slot 5, all others from slot 0.
        if (getPriority() == 5)
          pending = (HttpRequest)HttpCommunicator.getRequestQueue(owner).take(5, HttpCommunicator.getServerHost(owner), 0L);
        else
          pending = (HttpRequest)HttpCommunicator.getRequestQueue(owner).take(0, HttpCommunicator.getServerHost(owner), 0L);
        // A request already closed is dropped without any event.
        if (pending.closed)
          continue;
        MiscUtils.hasFreeMemory();
        aborted = false;
        this.requestId = pending.requestId;
        this.ownerId = pending.owner;
        // Stamped before and after execution so the idle time counts from the end of the last
        // request.
        this.idleTimestamp = AppConfig.currentTimeMillis();
        executeRequest(pending, true);
        this.idleTimestamp = AppConfig.currentTimeMillis();
      }
      catch (Throwable exception)
      {
      }
    }
  }

  /**
   * Sends the request, following up to five redirects, and posts the result or the failure.
   * After a connection failure the request may be sent again to an engine URL.
   *
   * @param request the request to execute
   * @param allowWmlFallback whether a WML answer to a type 100 request is executed again (false stops the recursion)
   */
  private void executeRequest(HttpRequest request, boolean allowWmlFallback)
  {
    // Stays empty; it is added as the second item of the failure event.
    String errorDetail = "";
    // failed is cleared only when readBody returns normally; connectionFailed is set only by
    // connection and I/O errors and selects the engine-URL retry below.
    boolean failed = true;
    boolean connectionFailed = false;
    // Mode captured once; after a response it is stored if none was stored or the current mode
    // changed meanwhile.
    int connectionMode = HttpCommunicator.getMode();
    String effectiveUrl = null;
    int redirectCount = 0;
    int responseCode = 0;

    try
    {
      HttpCommunicator.setLastRequestTime(System.currentTimeMillis());
      request.startTime = HttpCommunicator.getLastRequestTime();
      request.reset();
      for (;;)
      {
        // Checked on every pass, so cancelling also stops a redirect chain.
        if (isCancelled(request))
          throw new IOException(new StringBuffer().append("HttpCommunicator closed or msg caceled! url=").append(request.url).toString());
        // Only broker type 55 is opened with direct false.
        boolean direct = true;
        // request keeps the state that redirects change; outgoing is what is actually sent.
        HttpRequest outgoing = request;
        // Types 55 and 101 are wrapped into broker requests before they are sent
        if (request.kind == 55)
        {
          HttpClient httpClient = HttpCommunicator.getHttpClient(owner);
          String requestOwner = request.owner;
          // These headers are taken off the request and carried in the broker context instead.
          String brokerType = request.removeHeader("BrokerRequestType");
          String jsEvent = request.removeHeader("cJSEvent");
          String jsNode = request.removeHeader("iJSNode");
          // Per-owner pair that readBody stores at the end of a broker answer; its value becomes
          // the context cookie.
          StringPair stringPair = (StringPair)httpClient.cache.get(requestOwner);
          RequestContext requestContext;
          // Type 1 is a JS request. A non-numeric event or node throws NumberFormatException, an
          // IllegalArgumentException, so the request fails with 6003.
          if ((brokerType != null) && (brokerType.equalsIgnoreCase("BrokerJSRequest")))
          {
            requestContext = new RequestContext();
            requestContext.requestType = 1;
            if ((jsEvent != null) && (jsEvent.length() > 0))
              requestContext.jsEvent = Byte.parseByte(jsEvent);
            if ((jsNode != null) && (jsNode.length() > 0))
              requestContext.jsNode = Integer.parseInt(jsNode);
            requestContext.ids = request.indexes;
            requestContext.blobs = request.chunks;
          }
          else if (request.upload != null)
          {
            // Type 2 reuses the request's upload context; the file itself is sent after the
            // encoded body.
            requestContext = request.upload;
            requestContext.requestType = 2;
            // A negative fileHandle means the file is not open yet; it is opened once and its size
            // stored in fileSize.
            if ((requestContext.fileHandle < 0) && (requestContext.filePath != null) && (AppConfig.checkFileConnection()))
            {
              requestContext.fileHandle = FileUtil.openFileWithMode(requestContext.filePath, "", 1);
              requestContext.fileSize = ((int)FileUtil.getFileSize(requestContext.fileHandle));
            }
            request.setHeader("Cache-Control", "no-cache");
            requestContext.endTime = 1;
            requestContext.limit = requestContext.fileSize;
            if ("POST".equals(request.method))
            {
              if (request.body != null)
                requestContext.payload = request.body;
            }
          }
          else
          {
            // Type 0 carries only the POST body, if any.
            requestContext = new RequestContext();
            requestContext.requestType = 0;
            if ("POST".equals(request.method))
            {
              if (request.body != null)
                requestContext.payload = request.body;
            }
          }
          requestContext.guid = AppConfig.getGuid();
          requestContext.languageCode = AppConfig.getLanguageCode();
          // A non-numeric request owner also gives 6003; the short cast keeps only the low 16 bits.
          requestContext.ownerId = ((short)Integer.parseInt(requestOwner));
          requestContext.qua = AppConfig.qua;
          requestContext.channel = AppConfig.getChannel();
          requestContext.languageId = Strings.currentLanguage;
          if (stringPair != null)
            requestContext.cookie = stringPair.value;
          httpClient.buildHeaders(requestContext, request, stringPair);
          // The context is encoded under the request token and wrapped into a POST; request is
          // left unchanged for the next pass.
          outgoing = HttpClient.createPostRequest(request, HttpClient.encodeRequest(request.token, "Simplified", requestContext));
          direct = false;
        }
        else if (request.kind == 101)
        {
          HttpClient httpClient = HttpCommunicator.getHttpClient(owner);
          BrokerSimplifiedPushRequest pushRequest = new BrokerSimplifiedPushRequest();
          pushRequest.guid = AppConfig.getGuid();
          pushRequest.languageCode = AppConfig.getLanguageCode();
          pushRequest.pushType = 1;
          pushRequest.qua = AppConfig.qua;
          pushRequest.channel = AppConfig.getChannel();
          pushRequest.body = "";
          pushRequest.userId = request.userId;
          pushRequest.qcookie = "";
          Hashtable cookies = httpClient.cookieStore.getCookies(new StringBuffer().append("http://").append(UrlUtil.getHost(AppConfig.serverUrl)).toString());
          Object cookieValue = cookies.get("QCookie");
          if (cookieValue != null)
            pushRequest.qcookie = new StringBuffer().append(pushRequest.qcookie).append(cookieValue.toString()).toString();
          pushRequest.msIds = request.msIds;
          outgoing = HttpClient.createPostRequest(request, HttpClient.encodeRequest(request.token, "SPush", pushRequest));
        }
        // Kept so that a connection failure can remove this exact URL from the engine list.
        effectiveUrl = outgoing.label;
        // Leftover streams are closed here only when isEnabled() is true; the later calls use the
        // opposite flag.
        closeStreams(HttpCommunicator.isEnabled());
        this.connection = HttpCommunicator.openConnectionOf(owner, outgoing, connectionMode, true, direct);
        // A null connection becomes an IOException, so it is handled as a connection failure with
        // 6001.
        if (this.connection == null)
          throw new IOException("get http connection fail.");
        if (outgoing.method.equals("POST"))
        {
          byte[] body;
          if ((body = outgoing.body) != null)
          {
            // The length covers the body plus a positive upload file size, because sendUploadFile
            // writes the file after the body: a 200-byte body and a 5000-byte file give 5200.
            int bodyLength = 0;
            if (outgoing.body != null)
            {
              bodyLength = outgoing.body.length;
              if ((outgoing.upload != null) && (outgoing.upload.fileSize > 0))
                bodyLength += outgoing.upload.fileSize;
            }
            this.connection.setRequestProperty("Content-Length", String.valueOf(bodyLength));
            this.outputStream = ((OutputConnection)this.connection).openOutputStream();
            this.outputStream.write(body);
            // Only the body is counted here; the file's bytes are added once sendUploadFile
            // reports them.
            HttpCommunicator.setBytesSent(HttpCommunicator.getBytesSent() + body.length);
          }
          else
          {
            this.connection.setRequestProperty("Content-Length", "0");
          }
          if (request.upload != null)
          {
            int size = HttpClient.sendUploadFile(request, this);
            // A failed file send is a plain Exception and therefore ends as 6000, not as a
            // connection failure.
            if (size <= 0)
              throw new Exception("http send file fail.");
            HttpCommunicator.setBytesSent(HttpCommunicator.getBytesSent() + size);
          }
        }
        responseCode = this.connection.getResponseCode();
        request.responseCode = responseCode;
        if (isCancelled(request))
          throw new Exception(new StringBuffer().append("HttpCommunicator closed or msg caceled! url=").append(request.url).toString());
        // Event 5000 is posted for the first response only, not after each redirect.
        if (redirectCount == 0)
          postEvent(5000, request, null);
        HttpCommunicator.setConnected(true);
        if ((HttpCommunicator.getStoredMode() == 0) || (HttpCommunicator.getMode() != connectionMode))
        {
          HttpCommunicator.setModeOf(owner, connectionMode);
          HttpCommunicator.setStoredMode(connectionMode);
        }
        // The host is marked as used successfully; an IOException marks it as failed.
        HttpCommunicator.recordHostUsage(owner, request.label, true);
        // At most five redirects are followed; a sixth 301/302 falls through and ends as a failure
        // carrying that code.
        if (((responseCode == 302) || (responseCode == 301)) && (redirectCount < 5))
        {
          HttpConnection conn = this.connection;
          String redirectUrl = conn.getHeaderField("Location");
          // Cookies from the redirect response are stored before the Location is checked.
          owner.cookieStore.updateFromConnection(request.label, conn);
          if (redirectUrl == null)
            throw new IOException("Redirect failed!");
          closeStreams(!HttpCommunicator.isEnabled());
          String resolvedUrl = UrlUtil.resolveUrl(redirectUrl, request.label);
          request.setHeader("Referer", request.label);
          request.label = resolvedUrl;
          // The redirected request is resolved against the old URL, sent as GET and carries the
          // old URL as Referer.
          request.method = "GET";
          redirectCount++;
          continue;
        }
        if ((responseCode == 200) || (responseCode == 416))
        {
          String rangeHeader;
          // A ranged type 56 request that gets 200 or 416 posts 6009 with false and returns;
          // finally still closes the streams, but no failure event follows.
          if ((request.kind == 56) && ((rangeHeader = request.getHeader("range")) != null) && (rangeHeader.length() > 0))
          {
            Vector vector = new Vector();
            vector.addElement(new Boolean(false));
            postEvent(6009, request, vector);
            return;
          }
        }
        // Any other code ends the loop with failed still true, so the failure event carries that
        // code.
        if ((responseCode != 200) && (responseCode != 206))
          break;
        readBody(this.connection, request, allowWmlFallback);
        failed = false;
        break;
      }
    }
    catch (IllegalArgumentException e)
    {
      // Error codes by cause: 6003 bad argument or number, 6001 connection or I/O, 6004 security,
      // 6005 memory, 6000 anything else.
      responseCode = 6003;
    }
    catch (ConnectionNotFoundException e)
    {
      connectionFailed = true;
      responseCode = 6001;
    }
    catch (IOException e)
    {
      connectionFailed = true;
      responseCode = 6001;
      HttpCommunicator.recordHostUsage(owner, request.label, false);
    }
    catch (SecurityException e)
    {
      responseCode = 6004;
    }
    catch (OutOfMemoryError e)
    {
      // Memory is freed before the failure is reported.
      CacheListener.getInstance().ensureFreeMemory(2, true);
      responseCode = 6005;
    }
    catch (Throwable e)
    {
      responseCode = 6000;
    }
    finally
    {
      closeStreams(!HttpCommunicator.isEnabled());
    }
    try
    {
      if (failed)
      {
        // A cancelled request ends silently, without a failure event.
        if (isCancelled(request))
          return;
        if (connectionFailed)
        {
          String endpointKey = null;
          // Kind 100 uses engine key 9, kind 56 gets no retry, and every other kind uses key 10.
          if (request.kind == 100)
            endpointKey = "9";
          else if (request.kind != 56)
            endpointKey = "10";
          if (endpointKey != null)
          {
            // The failing URL is removed from the key's list; the count left decides whether this
            // is the last retry.
            int remaining = AppConfig.removeEngineUrl(endpointKey, effectiveUrl);
            if (this.retryAllowed)
            {
              // When the list is empty one more attempt is still made, and the failure after it is
              // reported.
              if (remaining <= 0)
                this.retryAllowed = false;
              if ("9".equals(endpointKey))
              {
                // Key 9 retries on the next engine URL and advances the owner's reportSequence for
                // requests that need auth.
                request.setUrl(AppConfig.getEngineUrl("9"));
                if (request.needsAuth)
                  owner.reportSequence++;
              }
              else if ("10".equals(endpointKey))
              {
                // Key 10 retries once with the request as it is.
                this.retryAllowed = false;
              }
              executeRequest(request, allowWmlFallback);
              return;
            }
          }
        }
        // Event 5003 precedes the failure event, which carries the response code, the request and
        // errorDetail.
        postEvent(5003, request, null);
        request.setResponseCode(responseCode);
        Request event;
        (event = new Request((byte)2, responseCode, request.getOwner(), request.getRequestId(), null)).addItem(request);
        event.addItem(errorDetail);
        HttpCommunicator.getEventDispatcher(owner).enqueue(event, 5);
        // With too many hosts recorded, the owner is restarted asynchronously.
        if (HttpCommunicator.hasTooManyHosts())
          owner.startAsync(true);
      }
    }
    catch (Throwable exception)
    {
    }
  }

  /**
   * Reads one 200/206 answer into the request, copying headers and cookies first, and posts each
   * finished page; broker type 55 answers go through a per-token CacheEntry that splits them into
   * ready requests.
   */
  private void readBody(HttpConnection connection, HttpRequest request, boolean wmlFallback) throws IOException
  {
    // Local object used only to wait 200 ms after a read that returns no bytes.
    Object lockObject = new Object();

    String contentType = ((ContentConnection)connection).getType();
    try
    {
      String lowerType = contentType == null ? "" : contentType.toLowerCase();
      // A WML answer to type 100 is executed again once, with the fallback turned off to stop
      // recursion; its connection is closed first.
      if (wmlFallback && request.kind == 100 && (lowerType.indexOf("text/vnd.wap.wml") != -1 || lowerType.indexOf("application/vnd.wap.wmlc") != -1))
      {
        closeStreams(true);
        executeRequest(request, false);
        return;
      }
      try
      {
        // Header copies are best effort; a failure here is ignored and reading goes on.
        request.setHeader("Content-Type", lowerType);
        String cacheControlValue = connection.getHeaderField("cache-control");
        if (cacheControlValue != null)
          request.setHeader("cache-control", cacheControlValue);
        request.setHeader("last-modified", Long.toString(connection.getLastModified()));
        request.setHeader("Content-Length", connection.getHeaderField("Content-Length"));
        request.setHeader("Content-Disposition", connection.getHeaderField("Content-Disposition"));
        request.setHeader("Content-Range", connection.getHeaderField("Content-Range"));
      }
      catch (Exception exception)
      {
      }
      owner.cookieStore.updateFromConnection(request.label, connection);
      String contentLengthValue = connection.getHeaderField("Content-Length");
      if ((contentLengthValue != null) && (contentLengthValue.length() > 0))
        request.declaredLength = Integer.parseInt(contentLengthValue);
      this.inputStream = ((InputConnection)connection).openDataInputStream();
      byte[] buffer = new byte[1024];
      Object streamReader = this.inputStream;
      String contentEncoding = connection.getHeaderField("Content-Encoding");
      GzipInput gzipInput = null;
      boolean isGzipEncoded = false;
      // Any non-empty Content-Encoding is read as gzip.
      if ((contentEncoding != null) && (contentEncoding.length() > 0))
      {
        gzipInput = new GzipInput(this.inputStream, 1024, 1, true);
        streamReader = gzipInput;
        isGzipEncoded = true;
      }
      boolean hasMoreData = true;
      DataBuffer dataBuffer = null;
      while (hasMoreData)
      {
        if (isCancelled(request))
          throw new IOException(new StringBuffer().append("HttpCommunicator closed or msg caceled! url=").append(request.url).toString());
        int readCount = ((InputStream)streamReader).read(buffer);
        // A -1 read ends the loop after this pass, so the final piece is still handled.
        hasMoreData = readCount >= 0;
        if (isCancelled(request))
          throw new IOException(new StringBuffer().append("HttpCommunicator closed or msg caceled! url=").append(request.url).toString());
        if (readCount == 0)
        {
          synchronized (lockObject)
          {
            try
            {
              lockObject.wait(200L);
              continue;
            }
            catch (InterruptedException interruptedException)
            {
              continue;
            }
          }
        }
        if (readCount > 0)
        {
          // With gzip the count is taken from the gzip reader; otherwise each read adds its byte
          // count.
          if (isGzipEncoded)
            request.contentLength = gzipInput.getBytesRead();
          else
            request.contentLength += readCount;
        }
        Object[] readyRequests = null;
        if (request.kind == 55)
        {
          // Broker answers are collected up to a page before they are decoded
          if (dataBuffer == null)
          {
            // Created on the first piece, sized to a page and growing by 512 bytes.
            dataBuffer = new DataBuffer((byte)1, AppConfig.maxPageSize);
            dataBuffer.setGrowthIncrement(512);
          }
          if (readCount > 0)
            dataBuffer.addBytes(buffer, 0, readCount);
          // Pieces are collected until a page is full or the answer ends.
          if (hasMoreData && (dataBuffer.size() < AppConfig.maxPageSize))
            continue;
          // When the request does not take partial data, full pages keep growing the buffer and
          // nothing is posted until the end.
          if (request.moreData || !hasMoreData)
          {
            byte[] fullData = dataBuffer.toByteArray();
            // The buffer is dropped at the end and only emptied between pages.
            if (!hasMoreData)
            {
              dataBuffer.clear();
              dataBuffer = null;
            }
            else
            {
              dataBuffer.reset();
            }
            HttpClient httpClient = HttpCommunicator.getHttpClient(owner);
            String token = request.token;
            CacheEntry entry;
            // One entry per token survives across pages until the finally block clears
            // it.
            if (httpClient.entries.containsKey(token))
            {
              entry = (CacheEntry)httpClient.entries.get(token);
            }
            else
            {
              entry = new CacheEntry();
              httpClient.entries.put(token, entry);
            }
            // readChunk decodes the page and returns the parts now ready to post.
            Object[] readyParts = entry.readChunk(request, fullData, 0, fullData.length, hasMoreData);
            BrokerTransferResponse response = entry.response;
            if ((response != null) && (response.securityNotice != null))
              request.securityNotice = response.securityNotice;
            if (!hasMoreData)
            {
              // At the end the cookie and charset are cached per owner for the next type 55
              // request.
              if (response != null)
              {
                StringPair cachedResponse = new StringPair(httpClient);
                cachedResponse.value = response.cookie;
                cachedResponse.name = response.charset;
                httpClient.cache.put(request.owner, cachedResponse);
              }
              Vector[] entryCookies;
              if ((entryCookies = entry.cookies) != null)
                httpClient.cookieStore.updateFromVectors(request.label, entryCookies);
              // The last ready part is marked ready; with no parts, the request itself is posted
              // as ready.
              if ((readyParts != null) && readyParts.length > 0)
              {
                HttpRequest lastRequest = (HttpRequest)readyParts[readyParts.length - 1];
                lastRequest.ready = true;
              }
              else
              {
                readyParts = new Object[1];
                request.ready = true;
                readyParts[0] = request;
              }
            }
            readyRequests = readyParts;
            // This can only be null before the end; reading then stops and executeRequest counts
            // the request as done.
            if (readyRequests == null)
              return;
          }
        }
        else
        {
          // Other kinds write into the request's own buffer and post once a page is full or the
          // answer ends.
          request.writeData(buffer, 0, readCount, hasMoreData);
          readyRequests = new Object[1];
          readyRequests[0] = request;
          if (hasMoreData && (request.buffer.size() < AppConfig.maxPageSize))
            continue;
        }
        Vector progressData = null;
        boolean isLastChunk = !hasMoreData;
        if (request.moreData || isLastChunk)
        {
          if (request.kind == 101)
            HttpClient.decodeResponse(request);
          progressData = new Vector(1);
          // Progress is sent in whole kilobytes: 5000 bytes gives "4".
          progressData.addElement(String.valueOf(request.contentLength / 1024L));
          // No progress event follows a read that returned -1.
          if (readCount > 0)
            postEvent(5002, request, progressData);
          if (readyRequests != null)
          {
            for (int i = 0; i < readyRequests.length; i++)
            {
              HttpRequest readyReq = (HttpRequest)readyRequests[i];
              Request event;
              (event = new Request((byte)2, 1000, readyReq.owner, readyReq.requestId, null)).addItem(readyReq);
              HttpCommunicator.getEventDispatcher(owner).enqueue(event, 5);
            }
            try
            {
              Thread.sleep(5L);
            }
            catch (InterruptedException interruptedException)
            {
            }
          }
        }
        if (isLastChunk)
        {
          gzipInput = null;
          // The count of bytes received grows by those of this answer.
          HttpCommunicator.setBytesReceived(HttpCommunicator.getBytesReceived() + request.contentLength);
        }
      }
    }
    finally
    {
      try
      {
        if (HttpCommunicator.getHttpClient(owner) != null)
        {
          // The token's entry is cleared on every exit, so the next answer starts from a new
          // CacheEntry.
          HttpCommunicator.getHttpClient(owner).clearEntry(request.token);
        }
      }
      catch (Exception exception)
      {
      }
    }
  }

  /**
   * True once the owner is inactive, this worker is aborted, or the request is closed.
   */
  protected final boolean isCancelled(HttpRequest httprequest)
  {
    return (!HttpCommunicator.isActive(owner)) || (this.aborted) || (httprequest.closed);
  }

  /**
   * With false this does nothing; otherwise it closes input, output and connection in that order
   * and nulls each; an exception ends the closing and is ignored.
   */
  private void closeStreams(boolean close)
  {
    if (!close)
      return;
    try
    {
      this.idleTimestamp = 0L;
      if (this.inputStream != null)
      {
        this.inputStream.close();
        this.inputStream = null;
      }
      if (this.outputStream != null)
      {
        this.outputStream.close();
        this.outputStream = null;
      }
      if (this.connection != null)
      {
        this.connection.close();
        this.connection = null;
      }
    }
    catch (Exception exception)
    {
    }
  }

  /**
   * Posts a type 2 event with the given code, carrying the request and then the vector, which may
   * be null.
   */
  protected final void postEvent(int eventType, HttpRequest httprequest, Vector vector)
  {
    Request request;
    (request = new Request((byte)2, eventType, httprequest.owner, httprequest.requestId, null)).addItem(httprequest);
    request.addItem(vector);
    HttpCommunicator.getEventDispatcher(owner).enqueue(request, 5);
  }

  /**
   * Closes a connection left open after a request once more than 900000 ms (15 minutes) have
   * passed since the last request started or ended.
   */
  protected final void closeIfIdle()
  {
    if ((this.connection != null) && (this.requestId == null) && (this.idleTimestamp > 0L) && (900000L < AppConfig.currentTimeMillis() - this.idleTimestamp))
    {
      closeStreams(true);
    }
  }
}
