package unnamed;

public final class ScheduledTask {
    int itemId;
    byte kind;
    int period;
    int remaining;
    int repeats;
    ResultCallback owner;
    public String url;
    public String referer;
    public String id;
    public boolean followUp;
    public String path;

    public ScheduledTask(int itemId, byte state, int value, int span, ResultCallback owner) {
        this.repeats = 1;
        this.kind = state;
        this.itemId = itemId;
        this.remaining = value;
        period = value;
        this.repeats = span;
        this.owner = owner;
    }
}
