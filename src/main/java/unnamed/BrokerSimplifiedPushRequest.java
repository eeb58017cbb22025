package unnamed;

import java.io.IOException;

/**
 * Push poll request (kind 101), sent under the function name "SPush".
 */
public final class BrokerSimplifiedPushRequest extends JceStruct {
    public byte[] guid;
    public String languageCode;
    public int pushType;
    /** Q-UA string. */
    public String qua;
    public String channel;
    public String body;
    public int userId;
    /** QCookie of the push server host. */
    public String qcookie;
    public short[] msIds;

    public final String getLabel() {
        return "BrokerSimplifiedPushRequest";
    }

    /**
     * Tags 0 to 8 follow the field order. The other side reads by tag, so renumbering or
     * reordering a tag breaks the wire format.
     */
    public final void writeTo(JceStream out) throws IOException {
        out.write(guid, 0);
        out.write(languageCode, 1);
        out.write(pushType, 2);
        out.write(qua, 3);
        out.write(channel, 4);
        out.write(body, 5);
        out.write(userId, 6);
        out.write(qcookie, 7);
        out.write(msIds, 8);
    }
}
