package unnamed;

import java.io.IOException;

/**
 * Push poll request (kind 101), sent under the function name "SPush".
 */
public final class BrokerSimplifiedPushRequest extends JceStruct {
    /** Device guid. */
    public byte[] payload;
    /** Language code. */
    public String title;
    public int pushType;
    /** Q-UA string. */
    public String pushToken;
    /** Channel. */
    public String extraData;
    public String body;
    /** User id. */
    public int flags;
    /** QCookie of the push server host. */
    public String callbackUrl;
    public short[] targetIds;

    public final String getLabel() {
        return "BrokerSimplifiedPushRequest";
    }

    public final void writeTo(JceStream out) throws IOException {
        out.write(payload, 0);
        out.write(title, 1);
        out.write(pushType, 2);
        out.write(pushToken, 3);
        out.write(extraData, 4);
        out.write(body, 5);
        out.write(flags, 6);
        out.write(callbackUrl, 7);
        out.write(targetIds, 8);
    }
}
