/*
 * Runs one background worker thread that takes queued EngineMessages and turns them into homepage
 * loads or cached form submissions. It also offers direct calls that open a fresh PageSession for
 * an owner id, stamp an HttpRequest with that owner, a token and a request id, and then either
 * pass it to the HTTP dispatcher or replay it through App. Every load path first calls newRecord,
 * which closes the owner's existing session, so a new load replaces whatever session the owner
 * had; on failure the new session is closed again. A separate polling timer runs while a non-empty
 * id list is configured and stops itself once lastUpdateTime is five minutes old, until resume
 * restarts it. All collaborators come from the App singleton and are re-read by refreshState.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class NetworkManager
  implements ResultCallback, Runnable
{
  /**
   * Created on first use by getInstance and reused after that.
   */
  private static NetworkManager instance;
  public App appState;
  public ResourceCache imageSource;
  private ResourceCache resourceCache;
  private HttpCommunicator dispatcher;
  public EventDispatcher eventSink;
  private App store;
  private App history;
  /**
   * Filled by enqueue and drained by the worker thread in run; unlink also removes a task from it
   * that has not started yet.
   */
  private BoundedBuffer taskQueue = new BoundedBuffer();
  private Thread worker;
  private boolean running = true;
  /**
   * Set by onResult when polling stops and cleared by resume, which restarts polling.
   */
  public boolean suspended = false;
  public long lastUpdateTime = 0L;
  /**
   * Integer ids loaded from and saved to RecordCache; only a non-empty list turns the polling
   * timer on.
   */
  private Vector msIds;
  int userId;
  private int refreshInterval;
  /**
   * Taken from the id list's hashCode when polling is scheduled; onResult compares incoming types
   * to it to tell timer ticks from other tasks, and cancelTimer resets it to 0.
   */
  private int timerKey;
  /**
   * Last query sent by sendMsidQuery; while its status is -1, no further query is sent.
   */
  private HttpRequest lastRequest;

  private NetworkManager()
  {
    // The worker thread starts before the saved id list, user id and interval are read below, so
    // run can begin while those fields are still unset.
    this.appState = App.getInstance();
    this.imageSource = this.appState.cacheListener.recordStore;
    this.resourceCache = this.appState.cacheListener.memoryStore;
    this.dispatcher = this.appState.httpCommunicator;
    this.eventSink = this.appState.eventSink;
    this.store = this.appState;
    this.history = App.getInstance();
    this.worker = new Thread(this);
    this.worker.start();

    RecordCache v = RecordCache.getDb3Instance();
    this.msIds = v.getList(65543, 2);
    this.userId = v.getInt(65542);
    this.refreshInterval = v.getInt(65544);
    if ((this.msIds != null) && (this.msIds.size() > 0))
      scheduleTimer();
  }

  public static NetworkManager getInstance()
  {
    if (instance == null)
      instance = new NetworkManager();
    return instance;
  }

  /**
   * Re-reads every collaborator from App, so later calls use whatever cache, communicator and
   * event sink App now holds.
   */
  protected final void refreshState()
  {
    this.appState = App.getInstance();
    this.imageSource = this.appState.cacheListener.recordStore;
    this.resourceCache = this.appState.cacheListener.memoryStore;
    this.dispatcher = this.appState.httpCommunicator;
    this.eventSink = this.appState.eventSink;
    this.store = App.getInstance();
    this.history = App.getInstance();
  }

  public void enqueue(EngineMessage em) {
    if (em == null) {
      return;
    }
    this.taskQueue.offer(em, 5, false, -1L);
  }

  /**
   * Action 1 loads the homepage from args (owner id, page bytes). Action 2 submits a form from
   * args (owner id, url, referer, target, post data, token). Any exception is swallowed so one bad
   * message does not end the loop.
   */
  public final void run()
  {
    while (this.running)
      try {
        EngineMessage em = (EngineMessage)this.taskQueue.take(0, null, 0L);
        if (em == null)
        {
          continue;
        }

        int type = em.action;
        DataBuffer v = em.args;
        switch (type) {
        case 1:
          loadHomepage((String)v.get(0), (byte[])v.get(1));
          break;
        case 2:
          String ownerId = (String)v.get(0);
          String url = (String)v.get(1);
          String referer = (String)v.get(2);
          String target = (String)v.get(3);
          byte[] postData = (byte[])v.get(4);
          sendForm(ownerId, (String)v.get(5), url, referer, target, postData);
        }
      }
      catch (Exception e)
      {
      }
  }

  /**
   * Kind 50 is turned into kind 55 before the request is sent, with sync off.
   */
  public final String request(String ownerId, HttpRequest request)
  {
    if (request.kind == 50)
      request.kind = 55;
    return sendInternal(ownerId, request, true, false);
  }

  /**
   * Requests with a non-empty body become POST with a form-encoded Content-Type unless one is
   * already set; all others become GET. Priority is fixed at 5, and needsAuth is set when
   * AppConfig.isTrustedHost accepts the url's host.
   */
  private static void prepareRequest(HttpRequest req)
  {
    if ((req.body != null) && (req.body.length > 0)) {
      req.method = "POST";
      String contentType = req.getHeader("Content-Type");
      if ((contentType == null) || (contentType.trim().equals(""))) {
        req.setHeader("Content-Type", "application/x-www-form-urlencoded");
      }
    } else {
      req.method = "GET";
    }
    req.priority = 5;
    if (AppConfig.isTrustedHost(UrlUtil.getHost(req.url))) {
      req.needsAuth = true;
    }
  }

  /**
   * Closes the given existing session, removes the owner's scheduled tasks and drops any session
   * still registered for the owner, then registers a fresh one with the request's url and label. A
   * null token leaves the new session's default token.
   */
  private PageSession newRecord(PageSession existing, String ownerId, String token, HttpRequest r)
  {
    if (existing != null) {
      this.store.closeSession(existing, true);
    }

    App.getInstance().scheduler.removeTasks(ownerId);
    if (this.store.findSession(ownerId) != null) {
      this.store.removeSession(ownerId);
    }

    PageSession ns = new PageSession();
    ns.owner = ownerId;
    if (token != null) {
      ns.token = token;
    }
    ns.url = r.url;
    ns.key = r.label;
    this.store.addSession(ns);
    return ns;
  }

  /**
   * Only kinds 52, 55, 56 and 57 are accepted; the mapped value serves only to detect other kinds,
   * which return null as a rejection. An accepted request gets the session's owner and token plus
   * a new request id, and is stored under the owner.
   */
  private HttpRequest applyRecord(PageSession session, HttpRequest request)
  {
    int mappedKind;
    switch (request.kind) {
    case 52:
      mappedKind = 101;
      break;
    case 55:
      mappedKind = 104;
      break;
    case 56:
      mappedKind = 102;
      break;
    case 57:
      mappedKind = 105;
      break;
    default:
      mappedKind = -1;
    }
    if (mappedKind == -1)
    {
      return null;
    }
    request.owner = session.owner;
    request.token = session.token;
    request.requestId = MiscUtils.nextIdString();
    this.store.storeRequest(session.owner, request);
    return request;
  }

  /**
   * Opens a new session, stamps the request with applyRecord and normalizes its url. It then
   * either re-sends an earlier matching request or dispatches this one over HTTP. Returns the
   * session token on success, and null when the kind is rejected, the scheme is not handled or an
   * exception occurs.
   */
  protected final String sendInternal(String ownerId, HttpRequest request, boolean track, boolean sync)
  {
    PageSession staleSession = null;
    try {
      staleSession = this.store.findSession(ownerId);

      PageSession session = newRecord(staleSession, ownerId, null, request);

      // newRecord always builds a new PageSession, so this early return is reached only if it ever
      // hands back the session it was given.
      if ((staleSession != null) && (staleSession == session)) {
        return staleSession.token;
      }
      staleSession = session;
      session.active = false;
      // Records the caller's sync flag: onResult's follow-up path passes true and request passes
      // false.
      session.pending = sync;

      HttpRequest record = applyRecord(session, request);
      if (record != null)
      {
        String normalized = UrlUtil.normalizeUrl(request.url, false);
        request.setUrl(normalized);

        boolean dispatchLocally = true;
        // Kinds 56 and 57 skip the replay check below and always go to the dispatcher.
        if ((request.kind == 56) || (request.kind == 57))
        {
          dispatchLocally = false;
        }

        if (dispatchLocally) {
          session.mergeFrom(request);

          // an identical request is already pending: re-send it and its queue under the new owner
          HttpRequest prev = this.store.findRequest(ownerId);
          if ((prev != null) && (prev.url.equalsIgnoreCase(request.url))) {
            prev.cancelled = false;
            prev.owner = request.owner;
            prev.token = request.token;
            prev.requestId = request.requestId;
            prev.writeData(prev.payload, 0, prev.payload.length, prev.moreData);

            this.history.replay(prev);

            Vector queue = this.store.findRequests(ownerId);
            if (queue != null) {
              for (int i = 0; i < queue.size(); i++) {
                HttpRequest queued = (HttpRequest)queue.elementAt(i);
                queued.cancelled = false;
                queued.owner = request.owner;
                queued.token = request.token;
                queued.requestId = request.requestId;

                queued.writeData(queued.payload, 0, queued.payload.length, queued.moreData);

                this.history.replay(queued);
              }
            }

            // Clears the owner's pending entries once all of them have been re-sent.
            this.store.clearPending(ownerId);
            return session.token;
          }
        }

        // Only protocol types 1, 5 and 9 are sent; any other type falls through to the closing
        // cleanup and returns null.
        switch (UrlUtil.getProtocolType(normalized)) {
        case 1:
        case 5:
        case 9:
          if ((request.kind == 55) || (request.kind == 56) || (request.kind == 57))
          {
            request.debug = AppConfig.debugMode;

            // Kind 55 sends event 510, kind 56 sends 600, and kind 57 sends 710 with debug turned
            // off. The event goes out before prepareRequest sets the method and headers.
            int opcode = 510;
            if (request.kind == 56) {
              opcode = 600;
            } else if (request.kind == 57) {
              opcode = 710;
              request.debug = false;
            }

            this.eventSink.sendRequestAsync(opcode, request.owner, request.token, null, 5);
            prepareRequest(request);
          }

          this.dispatcher.sendRequest(request);
          return session.token;
        default:
          break;
        }
      }
    } catch (Exception e) {
      // Closes the new session so a failed load does not leave it open.
      try {
        if (staleSession != null)
          this.store.closeSession(staleSession, true);
      }
      catch (Exception cleanupErr) {
      }
      return null;
    }
    // Reached when applyRecord rejects the kind or the scheme is not sent, so the session opened
    // above is closed again.
    try {
      if (staleSession != null)
        this.store.closeSession(staleSession, true);
    }
    catch (Exception e) {
    }
    return null;
  }

  /**
   * Serves a form submission only from the memory cache. The key is built from the owner, url and
   * post data, and a cache miss returns the token without any network request. On a hit, the
   * cached data and state go into a new kind-55 request, which is replayed. Every exit without a
   * successful replay, including the early miss, runs the failure report in finally.
   */
  private String sendForm(String ownerId, String token, String url, String interceptAddr, String targetFrame, byte[] postData)
  {
    boolean loadedCached = false;
    PageSession staleSess = null;
    try {
      String cacheKey = PageSession.buildKey(ownerId, url, postData);

      if (!this.resourceCache.contains(cacheKey)) {
        return token;
      }
      HttpRequest r = new HttpRequest(55, url, postData);
      r.setHeader("Referer", interceptAddr);
      r.owner = ownerId;
      r.token = token;

      staleSess = this.store.findSession(ownerId);
      PageSession sess = newRecord(staleSess, ownerId, token, r);

      if ((staleSess != null) && (staleSess == sess)) {
        return staleSess.token;
      }
      staleSess = sess;

      // The entry can be gone by now even though contains succeeded, so a null result is handled
      // as a miss.
      CacheRecord cached = this.resourceCache.take(cacheKey);
      if (cached == null)
      {
        return token;
      }
      r.setPayload(cached.data, false);

      r.status = cached.state;

      sess.connected = true;
      sess.active = true;
      // Empty cached data counts as a failure: the session is already marked connected, but
      // finally still reports 5011 and closes it.
      if ((cached.data == null) || (cached.data.length <= 0)) {
        return token;
      }
      if (applyRecord(sess, r) != null) {
        sess.url = r.url;
        sess.key = r.label;
        this.history.replay(r);
        loadedCached = true;
      }
      return token;
    }
    catch (Exception e)
    {
      return token;
    }
    finally
    {
      // unless the cached page was handed on, report the failure and drop the session
      try
      {
        if (!loadedCached) {
          this.eventSink.sendRequestWithReferer(5011, ownerId, token, "", 5);
          if (staleSess != null)
            this.store.closeSession(staleSess, true);
        }
      } catch (Exception cleanupErr) {
      }
    }
  }

  public final String uploadBuffer(String ownerId, byte[] bufferData, byte flags)
  {
    String token = MiscUtils.nextCounterString();
    try
    {
      HttpRequest r = new HttpRequest(55, "app://buffer/", null);
      r.owner = ownerId;
      r.status = flags;

      PageSession staleSess = this.store.findSession(ownerId);
      PageSession sess = newRecord(staleSess, ownerId, token, r);

      if ((staleSess != null) && (staleSess == sess))
        return staleSess.token;

      r.setPayload(bufferData, false);
      sess.connected = true;

      // The result is not checked; kind 55 is always accepted by applyRecord.
      applyRecord(sess, r);
      sess.url = r.url;
      sess.key = r.label;
      this.history.replay(r);
    }
    catch (Exception localException)
    {
    }
    return token;
  }

  /**
   * Parses bytes already in hand into a new session's content and stores the session in
   * CacheListener, removing it again if it is still muted after storing. finally closes the
   * session in every case. The return value is null unless newRecord hands back the old session.
   */
  private String loadHomepage(String ownerId, byte[] pageData)
  {
    PageSession staleSess = null;
    try {
      HttpRequest r = new HttpRequest(55, BrowserPage.HOME_URL, null);
      r.debug = false;

      staleSess = this.store.findSession(ownerId);
      PageSession sess = newRecord(staleSess, ownerId, null, r);

      if ((staleSess != null) && (staleSess == sess)) {
        return staleSess.owner;
      }
      staleSess = sess;

      sess.active = true;
      sess.connected = true;
      sess.encoding = "utf-8";
      sess.content = new DataPacket();
      sess.content.appendData(pageData);

      BinaryDocumentParser parser = new BinaryDocumentParser(sess, sess.content, false);
      parser.parse(pageData);

      sess.mute(true);
      CacheListener.getInstance().storeSession(sess);
      if (sess.muted) {
        CacheListener.getInstance().removeSession(sess);
      }
    }
    catch (Exception e) { return null; } finally {
      try {
        if (staleSess != null) {
          this.store.closeSession(staleSess, true);
        }
      } catch (Exception e2) {
      }
    }
    return null;
  }

  /**
   * Returns false for null arguments or a cause that matches neither the session's url nor its
   * key; otherwise returns true.
   */
  public final boolean unlink(String ownerId, String cause)
  {
    if ((ownerId == null) || (cause == null)) {
      return false;
    }

    PageSession session = this.store.findSession(ownerId);
    if (session != null) {
      // A session is closed only if cause matches its url or its key, ignoring case; otherwise
      // nothing changes.
      if ((!cause.equalsIgnoreCase(session.url)) && (!cause.equalsIgnoreCase(session.key)))
      {
        return false;
      }
      this.eventSink.queue.remove(session.token);

      this.store.closeSession(session, true);
    } else {
      // not started yet: drop the pending task from the queue
      this.taskQueue.remove(new String[] { ownerId, cause });
    }

    return true;
  }

  /**
   * Does nothing while App is disabled. If the owner's stored request has exactly this url
   * (case-sensitive, unlike hasSite), the report goes to CacheListener. Otherwise a new request is
   * sent straight to the dispatcher, without creating a session, using the viewer url as Referer
   * and a fresh id and token.
   */
  protected final void sendReport(String ownerId, String callback, String url, String viewerUrl)
  {
    App app = App.getInstance();
    if (!app.enabled)
    {
      return;
    }

    HttpRequest prev = this.store.findRequest(ownerId);
    if ((prev != null) && (prev.url.equals(url))) {
      CacheListener.getInstance().storeReport(ownerId, callback, url, viewerUrl);
      return;
    }

    HttpRequest r = new HttpRequest(55, url, null);
    prepareRequest(r);
    r.cancelled = true;
    r.debug = false;
    r.setHeader("Referer", viewerUrl);
    r.owner = ownerId;
    r.requestId = MiscUtils.nextIdString();
    r.token = MiscUtils.nextCounterString();

    this.dispatcher.sendRequest(r);
  }

  /**
   * Null is ignored. Otherwise it resets the current owner if it is this one, clears pending
   * requests and the session, drops the cache key and cancels the owner's HTTP work.
   */
  public final void clearSite(String ownerId)
  {
    if (ownerId == null) {
      return;
    }

    if (ownerId.equals(this.appState.currentOwner)) {
      this.appState.setCurrentOwner((String)null);
    }
    this.store.clearPending(ownerId);
    this.store.removeSession(ownerId);
    App.getInstance().cacheListener.removeKey(ownerId);
    App.getInstance().httpCommunicator.cancel(ownerId);
  }

  public final Image getImage(String address)
  {
    return this.imageSource.createImage(address);
  }

  /**
   * Returns null for a null url, a missing record, or a record without image data.
   */
  public final byte[] getResourceBytes(String url)
  {
    if (url != null) {
      CacheRecord v = this.imageSource.get(url);
      if ((v != null) && (v.imageData != null))
        return v.imageData;
    }
    return null;
  }

  /**
   * Scheduler callback. A type equal to timerKey is a poll tick. A follow-up task is loaded again
   * through sendInternal with sync set. Any other task is sent to the event sink as event 1000
   * with its url and referer.
   */
  public final void onResult(int type, ScheduledTask st) {
    if (type == this.timerKey)
    {
      // stop polling after five minutes without an update
      if (System.currentTimeMillis() - this.lastUpdateTime >= 300000L) {
        this.suspended = true;
        cancelTimer();
      }
      else {
        sendMsidQuery();
      }
    } else if (st.followUp)
    {
      HttpRequest r = new HttpRequest(55, st.url, null);
      r.cancelled = false;
      r.setHeader("Referer", st.referer);
      sendInternal(st.id, r, true, true);
    }
    else {
      Vector args = new Vector(2);
      args.addElement(st.url);
      args.addElement(st.referer);
      this.eventSink.sendRequest(1000, st.id, st.path, args, 5);
    }
  }

  /**
   * A null url gives false, since equalsIgnoreCase(null) is false.
   */
  public final boolean hasSite(String ownerId, String url)
  {
    HttpRequest request = this.store.findRequest(ownerId);
    if ((request != null) && (request.url.equalsIgnoreCase(url)))
      return true;
    return false;
  }

  /**
   * Schedules the polling task under id "0", the id that cancelTimer removes. The period is
   * refreshInterval minutes in milliseconds, so 15 becomes 900000; the int product overflows above
   * 35791 minutes.
   */
  private void scheduleTimer()
  {
    this.timerKey = this.msIds.hashCode();
    ScheduledTask task = new ScheduledTask(this.timerKey, (byte)1, this.refreshInterval * 1000 * 60, -2147483647, this);
    task.url = ""; task.id = "0";
    App.getInstance().scheduler.addTask(task);
  }

  private void cancelTimer()
  {
    App.getInstance().scheduler.removeTasks("0");
    this.timerKey = 0;
  }

  /**
   * Sends a kind-101 query with the user id and every stored id cast to short, so ids above 32767
   * wrap. It is sent only when the list is non-empty, the previous query's status is not -1, and
   * the server host's QCookie contains "msid" in any case.
   */
  private void sendMsidQuery() {
    if ((this.msIds == null) || (this.msIds.size() <= 0)) {
      return;
    }

    Hashtable map = CookieStore.getInstance().getCookies("http://" + UrlUtil.getHost(AppConfig.serverUrl));

    Object qcookie = map.get("QCookie");

    if (((this.lastRequest != null) && (this.lastRequest.status == -1)) || (qcookie == null) || (qcookie.toString().toLowerCase().indexOf("msid") < 0))
    {
      return;
    }

    HttpRequest r = new HttpRequest(101, "", null);
    r.owner = "1";
    r.userId = this.userId;
    r.msIds = new short[this.msIds.size()];
    for (int i = 0; i < this.msIds.size(); i++) {
      r.msIds[i] = (short)((Integer)this.msIds.elementAt(i)).intValue();
    }
    this.lastRequest = r;
    this.dispatcher.sendRequest(r);
  }

  /**
   * The old timer is cancelled first so it does not keep running beside the new one. The values
   * are then saved to RecordCache, and the saved list is removed when the new one is null or
   * empty. userId is written back unchanged.
   */
  public final void configure(Vector msIds, int refreshInterval) {
    this.refreshInterval = refreshInterval;
    cancelTimer();

    this.msIds = msIds;
    if ((this.msIds != null) && (this.msIds.size() > 0)) {
      scheduleTimer();
    }

    RecordCache v = RecordCache.getDb3Instance();
    v.putInt(65542, this.userId);
    v.putInt(65544, this.refreshInterval);
    if ((this.msIds != null) && (this.msIds.size() > 0)) {
      v.putList(65543, this.msIds);
    }
    else
      v.removeRecord(65543);
  }

  /**
   * Synchronized so concurrent callers do not both restart polling. When suspended, it sends one
   * query at once and then reschedules with the current settings.
   */
  public final synchronized void resume()
  {
    if (this.suspended) {
      this.suspended = false;
      sendMsidQuery();
      configure(this.msIds, this.refreshInterval);
    }
  }

  /**
   * Parses the given bytes into a new session that is neither active nor connected, and passes a
   * snapshot of it to listener. It then stores the session with its request in CacheListener.
   * finally closes the session whatever happened, and exceptions are swallowed.
   */
  public final void fetchAndDeliver(String ownerId, String cachedUrl, byte[] dataBytes, PageController listener)
  {
    PageSession staleSess = null;
    try {
      HttpRequest r = new HttpRequest(55, cachedUrl, null);
      r.debug = false;

      staleSess = this.store.findSession(ownerId);
      PageSession sess = newRecord(staleSess, ownerId, null, r);

      staleSess = sess;
      sess.active = false;
      sess.connected = false;
      sess.encoding = "utf-8";
      sess.content = new DataPacket();
      sess.content.appendData(dataBytes);

      BinaryDocumentParser parser = new BinaryDocumentParser(sess, sess.content, false);
      parser.parse(dataBytes);

      sess.mute(true);
      listener.notifyMessage(sess.snapshot());
      CacheListener.getInstance().storeSessionWithRequest(sess, r);
    }
    catch (Exception e) {
    }
    finally {
      try {
        if (staleSess != null)
          this.store.closeSession(staleSess, true);
      } catch (Exception cleanupErr) {
      }
    }
  }
}
