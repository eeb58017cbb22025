package unnamed;

/**
 * One option of a select element (SelectElement.children).
 */
public final class OptionElement {
    public boolean selected;
    /** Attribute 155, sent as the value when present. */
    public String value;
    /** Attribute 160, sent when value is null. */
    public String text;
    /**
     * Shown in the option list first, before value and text.
     */
    public String label;
    public int valueLength;
}
