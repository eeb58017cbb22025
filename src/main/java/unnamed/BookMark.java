package unnamed;

import java.io.IOException;

public final class BookMark extends JceStruct {
	public int offset;
	public String url;
	public String title;
	public int type;
	public byte flags;
	public boolean deleted;

	public BookMark() {
	}

	public final String getLabel() {
		return "MTT.BookMark";
	}

	public final void writeTo(JceStream os) throws IOException {
		os.write(offset, 0);
		os.write(url, 1);
		// A null title is written as empty so the required field 2 is always present.
		os.write(title == null ? "" : title, 2);
		os.write(type, 3);
		os.write(flags, 4);
	}

	public final void readFrom(JceStream is) throws IOException {
		offset = (int) is.readLong(0, true);
		url = is.readString(1, true);
		title = is.readString(2, true);
		// Fields 3 and 4 are optional on read; deleted is never serialized.
		type = (int) is.readLong(3, false);
		flags = (byte) is.readLong(4, false);
	}
}
