package unnamed;

import java.io.IOException;

public final class BookMark extends JceStruct {
	public int id;
	public String name;
	public String url;
	public int parentId;
	public byte flags;
	public boolean expanded;

	public BookMark() {
	}

	public final String getLabel() {
		return "MTT.BookMark";
	}

	public final void writeTo(JceStream os) throws IOException {
		os.write(id, 0);
		os.write(name, 1);
		// A null url is written as empty so the required field 2 is always present.
		os.write(url == null ? "" : url, 2);
		os.write(parentId, 3);
		os.write(flags, 4);
	}

	public final void readFrom(JceStream is) throws IOException {
		id = (int) is.readLong(0, true);
		name = is.readString(1, true);
		url = is.readString(2, true);
		// Fields 3 and 4 are optional on read; expanded is never serialized.
		parentId = (int) is.readLong(3, false);
		flags = (byte) is.readLong(4, false);
	}
}
