package unnamed;

/**
 * One element of a page document as BinaryDocumentParser builds it: its kind, its layout box and
 * the range of its attributes in the document bytes, which are looked up on demand.
 */
public class PageElement {
    /** The document the element belongs to; null for the document itself. */
    public DataPacket packet;
    public short kind;
    public int x, y, width, height;
    /** Attribute region in the document bytes. */
    public int bodyStart, bodyLength;
    /** Child elements (attribute 13), or null. */
    public PageElement[] subItems;

    public PageElement(DataPacket packet) {
        this.packet = packet;
    }

    private byte[] data() {
        // With no packet the element is itself the DataPacket, so a null packet works only on a
        // DataPacket; any other element would fail this cast.
        return (packet != null ? packet : (DataPacket) this).data;
    }

    /** Integer.MIN_VALUE when the attribute is absent. */
    public final int intAttribute(short tag) {
        return BinaryDocumentParser.findIntAttribute(kind, tag, bodyStart, bodyLength, data());
    }

    /** The text of a length-coded attribute, or null. */
    public final String getAttr(short tag) {
        return BinaryDocumentParser.findStringAttribute(tag, bodyStart, bodyLength, data());
    }

    /**
     * Copies the layout and the attribute range but keeps this element's packet, so the copied
     * range is read from this element's own bytes. The subItems array is shared, not copied.
     */
    public final void load(PageElement src) {
        kind = src.kind;
        x = src.x;
        y = src.y;
        width = src.width;
        height = src.height;
        bodyStart = src.bodyStart;
        bodyLength = src.bodyLength;
        subItems = src.subItems;
    }

    public final Rect getBounds() {
        return new Rect(x, y, width, height);
    }

    public boolean isVisible() {
        return true;
    }

    /** Carries text of its own (attribute 155) or in its parts. */
    public final boolean isTextual() {
        return subItems != null || getAttr((short) 155) != null;
    }
}
