package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class PageSession {
	public byte state;
	public DataPacket content;
	public Hashtable handlers;
	public boolean active;
	public String token;
	public String path;
	public String owner;
	public boolean pending;
	public String title;
	public boolean connected;
	public boolean dirty;
	public int count;
	public boolean closed;
	public String key;
	public String url;
	public int index;
	public BrokerSecurityResponse securityNotice;
	protected long deadline;
	public Vector messages;
	private Vector pendingKeys;
	String encoding;
	public boolean muted;

	public PageSession() {
		// -1 reaches snapshot as fontSize, which applyPageData reads as keep the current size.
		state = -1;
		messages = new Vector();
		pendingKeys = new Vector();
		token = MiscUtils.nextCounterString();
		handlers = new Hashtable(8);
		// The session expires a fixed configured interval after construction.
		deadline = System.currentTimeMillis() + AppConfig.sessionTimeout;
	}

	public final boolean isMuted() {
		return muted;
	}

	public final void mute(boolean muted) {
		// Once muted the session stays muted; the argument is not read.
		if (this.muted) return;
		this.muted = true;
		if (this.muted) dirty = true;
	}

	public final void setTitle(String t) {
		// The length check runs before trim, so a title of only spaces passes and is stored as an
		// empty string.
		if (t == null || t.length() == 0) return;
		t = t.trim();
		// content must be set before a title arrives.
		content.name = t;
		title = t;
		Vector v = new Vector(2);
		v.addElement(t);
		v.addElement(key);
		App app = App.getInstance();
		// The request carries the title first and the key second; key may still be null here.
		app.eventSink.sendRequest(513, owner, token, v, 5);
	}

	public final void setKey(String k) {
		key = k;
	}

	public final EngineResponse snapshot() {
		EngineResponse r = new EngineResponse();
		r.content = content;
		r.fontSize = state;
		r.title = title;
		r.url = url;
		r.baseUrl = key;
		r.encoding = encoding;
		r.securityNotice = securityNotice;
		r.enabled = muted;
		return r;
	}

	/**
	 * Every value in handlers must be an HttpRequest for the cast below. Pending cache references
	 * are released last, after requests are closed and messages dropped.
	 */
	public final void close() {
		closed = true;
		if (handlers != null) {
			Enumeration e = handlers.elements();
			while (e.hasMoreElements()) {
				HttpRequest h = (HttpRequest) e.nextElement();
				h.close();
			}
		}
		if (messages != null) messages.removeAllElements();
		flushPending();
	}

	private void flushPending() {
		App app = App.getInstance();
		ResourceCache c = app.cacheListener.recordStore;
		// The pending keys were registered under this same owner#key string with no salt, so
		// release must build it identically.
		String k = buildKey(owner, key, null);
		for (int i = 0; i < pendingKeys.size(); i++) {
			c.release(k, (String) pendingKeys.elementAt(i));
		}
		pendingKeys.removeAllElements();
	}

	/**
	 * Each cache record held by a URL equal to the request's adds three things: its key to
	 * pendingKeys, a reference under owner#key, and its image hash to h.pendingItems.
	 * h.pendingItems must not be null.
	 */
	public final synchronized void mergeFrom(HttpRequest h) {
		App app = App.getInstance();
		ResourceCache c = app.cacheListener.recordStore;
		String k = UrlUtil.normalizeUrl(h.url, true);
		// Releases references from any earlier merge first, so pendingKeys only ever holds keys
		// matched by this request.
		flushPending();
		Vector v = h.pendingItems;
		Enumeration d = c.entries.elements();
		if (d == null) return;
		while (d.hasMoreElements()) {
			CacheRecord record = (CacheRecord) d.nextElement();
			if (record.holders == null) continue;
			for (int i = 0; i < record.holders.size(); i++) {
				String raw = (String) record.holders.elementAt(i);
				String urlKey = UrlUtil.normalizeUrl(raw, true);
				// Matches are compared after normalizing both URLs and ignoring case; an entry
				// that does not normalize is skipped.
				if (urlKey == null || !urlKey.equalsIgnoreCase(k)) continue;
				pendingKeys.addElement(record.key);
				// Uses the same owner#key form that flushPending and clearPending use for release.
				c.addReference(buildKey(owner, key, null), record.key);
				v.addElement(new Short(record.imageHash));
				// Only the first matching entry of a record counts, so each record adds at most
				// one key and one image hash.
				break;
			}
		}
	}

	public final synchronized void clearPending() {
		if (pendingKeys == null || pendingKeys.size() <= 0) return;
		// Flags run parallel to pendingKeys; indexOf marks only the first copy of a duplicate
		// key.
		boolean[] seen = new boolean[pendingKeys.size()];
		for (int i = 0; i < content.header.size(); i++) {
			PageElement f = (PageElement) content.header.get(i);
			if (f.kind != 36) continue;
			String t = f.getAttr((short) 148);
			if (t == null || t.length() <= 0) continue;
			if (pendingKeys.contains(t)) seen[pendingKeys.indexOf(t)] = true;
		}
		String k = buildKey(owner, key, null);
		App app = App.getInstance();
		ResourceCache c = app.cacheListener.recordStore;
		for (int i = 0; i < pendingKeys.size(); i++) {
			// Keys still referenced by a type 36 header item keep their cache reference; all
			// others are released.
			if (!seen[i]) c.release(k, (String) pendingKeys.elementAt(i));
		}
		pendingKeys.removeAllElements();
	}

	/**
	 * With no salt the key is "url#id", e.g. "a#b"; with salt, the hash of the salt's hex form is
	 * appended as "a#b#123". A null url becomes "".
	 */
	public static String buildKey(String url, String id, byte[] salt) {
		if (url == null) url = "";
		StringBuffer b = new StringBuffer(200);
		if (salt == null || salt.length <= 0) {
			b.append(url).append('#').append(id);
			return b.toString();
		}
		int hash = MiscUtils.bytesToHex(salt).hashCode();
		b.append(url).append('#').append(id).append('#').append(hash);
		return b.toString();
	}

}
