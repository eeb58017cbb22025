package unnamed;

/**
 * A task for the NetworkManager thread. Action 1 loads a home page: args (ownerId, page bytes).
 * Action 2 sends a form: args (ownerId, url, referer, target, post data, token).
 */
public final class EngineMessage implements ObjectComparator {
    public int action;
    public DataBuffer args;

    public EngineMessage(int action, DataBuffer args) {
        this.action = action;
        this.args = args;
    }

    /**
     * 0 when key, a String[] {ownerId, url}, names this message's owner and (ignoring case) its
     * url; -1 otherwise.
     */
    public final int compare(Object item, Object key) {
        DataBuffer a = ((EngineMessage) item).args;
        String[] k = (String[]) key;
        Object url = a.get(1);
        // Only a message whose url argument is a String can match. The owner is compared with
        // case, the url without case.
        return k[0].equals(a.get(0)) && url instanceof String && k[1].equalsIgnoreCase((String) url) ? 0 : -1;
    }

    /**
     * This is an equality test, so the reversed form gives the same answer.
     */
    public final int compareReversed(Object item, Object key) {
        return compare(item, key);
    }
}
