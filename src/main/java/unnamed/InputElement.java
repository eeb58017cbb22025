/*
 * Holds the state of a form input built from a data packet and stores text set into it, checking a
 * numeric-only format, the element type and a length limit taken from attribute 123.
 */
package unnamed;

public final class InputElement extends PageElement {

    public int cursor = 0;
    public byte type;
    public String content;
    public String src;
    public String name;
    public ControlNode form;
    public boolean enabled;
    public boolean checked;
    public boolean disabled;
    public String format;
    public boolean readOnly;

    public InputElement(DataPacket packet) {

        super(packet);
    }

    public final boolean isEditable() {

        // Type 9 elements and disabled or read-only elements are never editable.
        return this.type == 9 || this.disabled || this.readOnly ? false : true;
    }

    /**
     * Returns true only when the value was stored cut short; a rejected value and one stored whole
     * both return false.
     */
    public final boolean setContent(String value) {

        boolean truncated = false;
        int maxLen = -1;

        // a text format containing 'n' only accepts numeric input
        if (this.format != null) {

            // maxLen briefly holds the position of 'n' and serves only as a found or not-found
            // flag.
            maxLen = this.format.toLowerCase().indexOf(110);

        }

        if (maxLen != -1 && !MiscUtils.isNumeric(value)) {

            return false;

        } else if (this.type != 0 && this.type != 12 && this.type != 1) {

            return false;

        } else {

            // With attribute 123 absent or non-positive, the limit is 4000, so a 4500-character
            // value keeps its first 4000.
            if ((maxLen = this.intAttribute((short) 123)) == Integer.MIN_VALUE || maxLen <= 0) {

                maxLen = 4000;

            }

            if (value.length() > maxLen) {

                value = value.substring(0, maxLen);
                truncated = true;

            }

            this.content = value;
            return truncated;

        }

    }

}
