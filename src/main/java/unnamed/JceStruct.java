/*
 * Base for labelled structures; writeTo and readFrom do nothing unless overridden.
 */
package unnamed;

import java.io.IOException;

public abstract class JceStruct {

	public abstract String getLabel();

	public void writeTo(JceStream out) throws IOException {
	}

	public void readFrom(JceStream in) throws IOException {
	}

}
