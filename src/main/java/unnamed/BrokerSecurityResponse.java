/*
 * Decodes a reply from a JceStream into code (tag 0), message (tag 1) and a byte array (tag 2),
 * each read with the flag false where RequestPacket passes true.
 */
package unnamed;

import java.io.IOException;

/**
 * Answer packet of the security check.
 */
public final class BrokerSecurityResponse extends JceStruct {
    public int code;

    public String message;

    public byte[] data;

    public final void readFrom(JceStream jceStream) throws IOException {
        this.code = (int) jceStream.readLong(0, false);

        this.message = jceStream.readString(1, false);

        this.data = (byte[]) jceStream.readObject((byte) 0, 2, false);
    }

    public final String getLabel() {
        return "MTT.BrokerSecurityResponse";
    }
}
