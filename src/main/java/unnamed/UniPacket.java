package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Request wrapper whose body is a string-keyed table; each key maps to a one-entry table from a
 * type signature string to the value's encoded bytes.
 */
public final class UniPacket extends JceStruct {
	private RequestPacket m_kReq = new RequestPacket();
	private Hashtable m_kData = new Hashtable();
	private String m_strEncoding = "utf-8";

	public UniPacket() {
		m_kReq.version = 2;
	}

	/** Encodes the request packet. */
	public final byte[] encode() throws IOException {
		// Checks the request packet
		if (m_kReq.servantName.equals(""))
			throw new IllegalArgumentException("servantName can not is null");
		if (m_kReq.funcName.equals(""))
			throw new IllegalArgumentException("funcName can not is null");
		// Encodes the data table into the buffer
		JceStream os = new JceStream();
		os.setEncoding(m_strEncoding);
		os.write(m_kData, 0);
		// The data table is serialized first so its bytes travel inside the request as its buffer
		// field.
		m_kReq.buffer = os.toByteArray();

		// Encodes the whole request
		os = new JceStream();
		os.setEncoding(m_strEncoding);
		writeTo(os);

		byte[] buff = os.toByteArray();
		int length = buff.length;
		// Frame is a 4-byte big-endian total length followed by the body; the length counts the
		// header, so a 10-byte body gives a prefix of 14.
		byte[] head = new byte[length + 4];

		// Writes the packet head
		System.arraycopy(intToBytes(length + 4), 0, head, 0, 4);

		// Writes the packet body
		if (length > 0) {
			System.arraycopy(buff, 0, head, 4, length);
		}

		// Encoding done
		return head;
	}

	/**
	 * Decodes a request packet.
	 * @param bytes the data
	 */
	public final void decode(byte[] bytes) throws IOException {
		// Unpacks
		if (bytes.length < 4)
			throw new IllegalArgumentException(
					"decode package must include size head");

		// Skips the 4-byte length prefix without checking it against the array length.
		JceStream is = new JceStream(bytes, 4);
		is.setEncoding(m_strEncoding);
		readFrom(is);

		// Decodes the buffered data
		is = new JceStream(m_kReq.buffer, 0);
		is.setEncoding(m_strEncoding);

		// The sample entry (empty key to a table of empty key to empty bytes) gives the reader the
		// expected map shape of string to map of string to bytes.
		m_kData.clear();
		byte[] def = {};
		String strKey = "";
		Hashtable t = new Hashtable();
		t.put(strKey, def);
		m_kData.put(strKey, t);
		// The reader returns a new table, replacing the sample instead of filling it.
		m_kData = (Hashtable) is.read(m_kData, 0, true);
	}

	public final void setServantName(String servantName) {
		m_kReq.servantName = servantName;
	}

	public final void setFuncName(String funcName) {
		m_kReq.funcName = funcName;
	}

	public final void setRequestId(int requestId) {
		// Writes the request id field, not the version field set in the constructor.
		m_kReq.requestId = requestId;
	}

	/** Writes the request packet. */
	public final void writeTo(JceStream os) throws IOException {
		m_kReq.writeTo(os);
	}

	/**
	 * Reads the request packet.
	 * @param is the stream read from
	 */
	public final void readFrom(JceStream is) throws IOException {
		m_kReq.readFrom(is);
	}

	private static byte[] intToBytes(final int n) {
		byte[] b = new byte[4];
		for (int i = 0; i < b.length; i++) {
			// Big-endian: byte 0 takes bits 31..24, byte 3 bits 7..0; 260 gives 00 00 01 04.
			b[i] = (byte) (n >>> (24 - (i << 3)));
		}
		return b;
	}

	/** The name the struct is registered under. */
	public final String getLabel() {
		return "com.qq.jce.wup.UniPacket";
	}

	/**
	 * Sets the string encoding; utf-8 by default.
	 */
	public final void setEncoding(String encoding) {
		m_strEncoding = encoding;
	}

	/** Adds an object. */
	public final void put(String key, Object value) throws IOException {
		// Checks the arguments
		if (key == null)
			throw new IllegalArgumentException("put key can not is null");

		if (value == null)
			throw new IllegalArgumentException("put value can not is null");

		// Encodes the new value
		JceStream os = new JceStream();
		os.setEncoding(m_strEncoding);
		// Tag 0 matches the tag get reads with, so values round-trip through a fresh stream.
		os.write(value, 0);

		byte[] bytes = os.toByteArray();

		// Builds the type signature
		Hashtable typedb = new Hashtable();
		Vector vt = new Vector();
		appendTypeSignature(vt, value);
		StringBuffer sb = new StringBuffer();
		for (int i = 0, n = vt.size(); i < n; i++) {
			sb.append(vt.elementAt(i));
		}
		// Each put replaces the whole entry for the key, so only one signature is kept per key.
		typedb.put(sb.toString(), bytes);

		// Keeps the result in the data table
		m_kData.put(key, typedb);
	}

	/**
	 * Gets an object: a new object of the prototype's type, read from the stored bytes.
	 */
	public final Object get(Object proto, String key) {
		if (!m_kData.containsKey(key))
			return null;

		Hashtable typedb = (Hashtable) m_kData.get(key);
		Enumeration keys = typedb.keys();
		byte[] d = new byte[0];
		// Only the first signature's bytes are used; the stored signature is not compared with
		// proto.
		if (keys.hasMoreElements()) {
			d = (byte[]) typedb.get((String) keys.nextElement());
		}

		try {
			final JceStream is = new JceStream(d, 0);
			is.setEncoding(m_strEncoding);
			return is.read(proto, 0, true);
		} catch (Exception e) {
			// Any decode failure becomes an unchecked exception carrying only the message.
			throw new RuntimeException(e.getMessage());
		}
	}

	// Builds the type signature of an object
	private void appendTypeSignature(Vector typebuff, Object obj) {
		if (obj.getClass().isArray()) {
			typebuff.addElement("list<");
			if (obj instanceof byte[])
				typebuff.addElement("char");
			else if (obj instanceof short[])
				typebuff.addElement("short");
			else if (obj instanceof int[])
				typebuff.addElement("int32");
			else if (obj instanceof long[])
				typebuff.addElement("int64");
			else if (obj instanceof boolean[])
				typebuff.addElement("bool");
			else if (obj instanceof String[])
				typebuff.addElement("string");
			else
				typebuff.addElement("?");
			typebuff.addElement(">");
			return;
		}

		if (obj instanceof Vector) {
			typebuff.addElement("list<");
			Vector l = (Vector) obj;
			int size = l.size();
			// An element type is taken from the first element only; an empty list gives list<?>.
			if (size > 0)
				appendTypeSignature(typebuff, l.elementAt(0));
			else
				typebuff.addElement("?");
			typebuff.addElement(">");
			return;
		}

		// map
		if (obj instanceof Hashtable) {
			typebuff.addElement("map<");
			Hashtable m = (Hashtable) obj;
			int size = m.size();
			if (size > 0) {
				Enumeration keys = m.keys();
				Object key = keys.nextElement();
				Object value = m.get(key);
				// Both sides of the map signature come from the first entry: its key, then its value.
				appendTypeSignature(typebuff, key);

				typebuff.addElement(",");

				appendTypeSignature(typebuff, value);
			} else {
				typebuff.addElement("?");
				typebuff.addElement(",");
				typebuff.addElement("?");
			}
			typebuff.addElement(">");
			return;
		}

		// struct
		if (obj instanceof JceStruct) {
			JceStruct s = (JceStruct) obj;

			typebuff.addElement(s.getLabel());

			return;
		}

		if (obj instanceof Byte) {
			typebuff.addElement("char");
			return;
		}

		if (obj instanceof Short) {
			typebuff.addElement("short");
			return;
		}

		if (obj instanceof Integer) {
			typebuff.addElement("int32");
			return;
		}

		if (obj instanceof Long) {
			typebuff.addElement("int64");
			return;
		}

		if (obj instanceof Boolean) {
			typebuff.addElement("bool");
			return;
		}

		if (obj instanceof String) {
			typebuff.addElement("string");
			return;
		}

		typebuff.addElement("?");
	}
}
