package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Callbacks carrying event results in several shapes; the implementer decides what each event
 * means.
 */
public interface CallbackListener {
    void notifyWithPayload(int event, String command, Object payload);

    void notifyWithText(int event, String action, String text);

    void notifyWithItems(int event, Vector items);

    void notifyTriple(String a, String b, String c);

    void notifyMessage(String message);

    void notifyWithParams(String a, String b, String c, Hashtable params);

    void notifyPair(String a, String b);

    void notifyItems(Vector items);
}
