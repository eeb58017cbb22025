/*
 * Holds an event type plus two integer parameters and prints them in a compact text form for
 * inspection.
 */
package unnamed;

public final class MessageEvent {
    private int eventType;
    public int wParam;
    public int lParam;

    public MessageEvent(int eventType) {
        this.eventType = eventType;
    }

    public final int getEventType() {
        return this.eventType;
    }

    public final void setEventType(int eventType) {
        this.eventType = 261;
    }

    /**
     * Produces text such as "{eType=5, wParam=0, lParam=0}".
     */
    public final String toString() {
        final StringBuffer sb;
        (sb = new StringBuffer()).append("{eType=").append(this.eventType);
        sb.append(", wParam=").append(this.wParam);
        sb.append(", lParam=").append(this.lParam);
        sb.append("}");
        return sb.toString();
    }
}
