package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.file.FileConnection;

/**
 * A file opened by FileUtil: its handle id, its URI and the connection, plus the streams opened on
 * it so that close() can close them too.
 */
final class FileHandle {
	final int id;
	final String uri;
	final FileConnection connection;
	private DataInputStream in;
	private DataOutputStream out;

	FileHandle(int id, String uri, FileConnection connection) {
		this.id = id;
		this.uri = uri;
		this.connection = connection;
	}

	/** Null when the file cannot be read. */
	final DataInputStream openInputStream() {
		// The stream is kept so that close() can close it. A failed open leaves null, which
		// close() skips.
		try {
			in = connection.openDataInputStream();
		} catch (Exception e) {
			in = null;
		}
		return in;
	}

	/** A stream writing from byte offset on; null when the file cannot be written. */
	final DataOutputStream openOutputStream(long offset) {
		try {
			// Bytes are written starting at offset; the earlier bytes are left in place.
			out = new DataOutputStream(connection.openOutputStream(offset));
		} catch (Exception e) {
			out = null;
		}
		return out;
	}

	/**
	 * Each close is tried on its own, so one failure still lets the rest close. Errors are
	 * dropped.
	 */
	final void close() {
		try {
			if (in != null) {
				in.close();
			}
		} catch (Exception e) {
		}
		try {
			if (out != null) {
				out.close();
			}
		} catch (Exception e) {
		}
		try {
			connection.close();
		} catch (Exception e) {
		}
	}
}
