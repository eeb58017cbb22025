/*
 * Serializes a request into a JceStream as tagged fields, and the flags bitmask decides which
 * groups are written. Tags 0 to 12 and 99 are written on each call, with the nullable strings at 7
 * and 10 to 12 only when non-null. Bit 1 adds tags 30 to 34, bit 4 adds 80 to 93 and 96 to 98, and
 * bit 8 adds 94 and 95. entries goes under tag 110 when bit 1 is set, or when bit 16 is set
 * without bit 1, and in that latter case only, pendingEntries goes under 111.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class LiteRequest extends JceStruct {
    /**
     * Bitmask of field groups: 1, 4, 8 and 16 each enable a group in writeTo; for example, 5
     * writes both the attachment group and the display group.
     */
    public int flags;
    private String sessionKey = "";
    public byte[] payload = new byte[0];
    public String userId = "";
    public String deviceId = "";
    private String appVersion = "";
    private String channel = "";
    private String token = "";
    public int platform = 1;
    public boolean compress = true;
    public String locale = "";
    private String country = "";
    public String url = "";
    public byte[] attachment = new byte[0];
    public int priority;
    private byte[] headerBlob = new byte[0];
    private byte[] footerBlob = new byte[0];
    private byte[] extraBlob = new byte[0];
    public Vector entries = null;
    public int pageIndex = 3;
    public byte sortOrder = 24;
    public String keyword = "";
    public int screenWidth = 240;
    public int screenHeight = 320;
    public int colorDepth = 16;
    public int scaleFactor = 1;
    public byte[] thumbnail;
    public short netType = 3;
    private int lastRevision = -1;
    public int sinceId = -1;
    public int untilId = -1;
    public int maxId = -1;
    public byte[] avatar;
    public int sequence;
    public int offset;
    public int revision = 1;
    public String title = "";
    public String description = "";
    public Vector pendingEntries = null;

    /**
     * Each write pairs a value with its tag; the nullable fields are checked before writing and
     * skipped when null.
     */
    public final void writeTo(JceStream output) throws IOException {
        output.write(this.flags, 0);
        output.write(this.sessionKey, 1);
        output.write(this.payload, 2);
        output.write(this.userId, 3);
        output.write(this.deviceId, 4);
        output.write(this.appVersion, 5);
        output.write(this.channel, 6);
        if (this.token != null) {
            output.write(this.token, 7);
        }

        output.write(this.platform, 8);
        output.write(this.compress, 9);
        if (this.locale != null) {
            output.write(this.locale, 10);
        }

        if (this.country != null) {
            output.write(this.country, 11);
        }

        if (this.url != null) {
            output.write(this.url, 12);
        }

        if ((this.flags & 1) == 1) {
            output.write(this.attachment, 30);
            // Tag 31 is always a literal 0, not a field value.
            output.write(0, 31);
            if (this.headerBlob != null) {
                output.write(this.headerBlob, 32);
            }

            if (this.footerBlob != null) {
                output.write(this.footerBlob, 33);
            }

            if (this.extraBlob != null) {
                output.write(this.extraBlob, 34);
            }
        }

        if ((this.flags & 4) == 4) {
            output.write(this.pageIndex, 80);
            output.write(this.sortOrder, 81);
            output.write(this.keyword, 82);
            // Tag 83 is likewise always a literal 0.
            output.write(0, 83);
            output.write(this.screenWidth, 84);
            output.write(this.screenHeight, 85);
            output.write(this.colorDepth, 86);
            output.write(this.scaleFactor, 87);
            if (this.thumbnail != null) {
                output.write(this.thumbnail, 88);
            }

            output.write(this.netType, 89);
            output.write(this.lastRevision, 90);
            output.write(this.sinceId, 91);
            output.write(this.untilId, 92);
            output.write(this.maxId, 93);
        }

        if ((this.flags & 8) == 8) {
            output.write(this.title, 94);
            output.write(this.description, 95);
        }

        if ((this.flags & 4) == 4) {
            if (this.avatar != null) {
                output.write(this.avatar, 96);
            }

            output.write(this.sequence, 97);
            output.write(this.offset, 98);
        }

        // The revision goes out under tag 99 whatever the flags are.
        output.write(this.revision, 99);
        if ((this.flags & 1) == 1 && this.entries != null) {
            output.write(this.entries, 110);
        }

        // Excluding bit 1 keeps entries from being written twice under 110; flags 17 writes
        // entries once through the bit-1 branch and writes no pendingEntries.
        if ((this.flags & 16) == 16 && (this.flags & 1) != 1) {
            if (this.entries != null) {
                output.write(this.entries, 110);
            }

            if (this.pendingEntries != null) {
                output.write(this.pendingEntries, 111);
            }
        }

    }

    /**
     * Fixed struct name for this request type.
     */
    public final String getLabel() {
        return "MTT.LiteReq";
    }
}
