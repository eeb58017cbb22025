/*
 * Plain holder for a timed job: item id, kind, period and countdown, repeat count and owning
 * callback, plus public string fields and a flag.
 */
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

    public ScheduledTask(int itemId, byte kind, int period, int repeats, ResultCallback owner) {
        this.repeats = 1;
        this.kind = kind;
        this.itemId = itemId;
        // The countdown starts at the full period.
        this.remaining = period;
        this.period = period;
        this.repeats = repeats;
        this.owner = owner;
    }
}
