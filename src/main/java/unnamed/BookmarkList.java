package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * The bookmark list as one struct: the BookMark entries at tag 0.
 */
public final class BookmarkList extends JceStruct {
	public Vector bookmarks = new Vector();

	public final String getLabel() {
		return "BookmarkList";
	}

	public final void writeTo(JceStream os) throws IOException {
		// The whole Vector of entries goes out as one field under tag 0.
		os.write(bookmarks, 0);
	}
}
