package unnamed;

import java.io.IOException;

/**
 * Header packet of a broker answer; the content items follow it.
 */
public final class BrokerTransferResponse extends JceStruct {
    /** Byte count of everything after this packet (content info packets and their contents). */
    public int bodyLength;
    /** Opaque per-tab string, sent back as RequestContext.cookie. */
    public String cookie;
    /** Charset of the page, sent back as RequestContext.charset. */
    public String charset;
    public BrokerSecurityResponse securityNotice;

    public final String getLabel() {
        return "BrokerTransferResponse";
    }

    public final void writeTo(JceStream out) throws IOException {
        out.write(bodyLength, 0);
        out.write(cookie, 1);
        out.write(charset, 2);
        out.write(securityNotice, 3);
    }

    /**
     * The tags here must match writeTo. Tag 0 is read as a long and narrowed to int.
     */
    public final void readFrom(JceStream in) throws IOException {
        bodyLength = (int) in.readLong(0, false);
        cookie = in.readString(1, false);
        charset = in.readString(2, false);
        // A fresh BrokerSecurityResponse is handed in for tag 3 to be filled.
        securityNotice = (BrokerSecurityResponse) in.read(new BrokerSecurityResponse(), 3, false);
    }
}
