package unnamed;

import java.io.IOException;

/**
 * Header packet of a broker answer; the content items follow it.
 */
public final class BrokerTransferResponse extends JceStruct {
    /** Byte count of everything after this packet (content info packets and their contents). */
    public int sessionId;
    /** Opaque per-tab string, sent back as RequestContext.cookie. */
    public String resultMessage;
    /** Charset of the page, sent back as RequestContext.charset. */
    public String redirectUrl;
    public BrokerSecurityResponse extraInfo;

    public final String getLabel() {
        return "BrokerTransferResponse";
    }

    public final void writeTo(JceStream out) throws IOException {
        out.write(sessionId, 0);
        out.write(resultMessage, 1);
        out.write(redirectUrl, 2);
        out.write(extraInfo, 3);
    }

    public final void readFrom(JceStream in) throws IOException {
        sessionId = (int) in.readLong(0, false);
        resultMessage = in.readString(1, false);
        redirectUrl = in.readString(2, false);
        extraInfo = (BrokerSecurityResponse) in.read(new BrokerSecurityResponse(), 3, false);
    }
}
