package unnamed;

public final class ScheduledTask {
    int itemId;
    byte state;
    int initialValue;
    int value;
    int span;
    ResultCallback owner;
    public String caption;
    public String hint;
    public String detail;
    public boolean selected;
    public String tooltip;

    public ScheduledTask(int itemId, byte state, int value, int span, ResultCallback owner) {
        this.span = 1;
        this.state = 1;
        this.itemId = itemId;
        this.value = value;
        initialValue = value;
        this.span = span;
        this.owner = owner;
    }
}
