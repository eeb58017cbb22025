/*
 * Accepts a record store entry only when its first byte equals the tag given at construction.
 */
package unnamed;

import javax.microedition.rms.RecordFilter;

final class ByteRecordFilter implements RecordFilter {
	private byte tag = 0;

	public ByteRecordFilter(byte tag) {
		this.tag = tag;
	}

	public final boolean matches(byte[] candidate) {
		if (candidate[0] == tag)
			return true;
		return false;
	}

}
