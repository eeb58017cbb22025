/*
 * Declares eight callbacks through which an implementer receives events carrying a command with a
 * payload or text, item vectors, request parameters with headers, or plain string messages.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public interface CallbackListener {
    void notifyWithPayload(int event, String command, Object payload);

    void notifyWithText(int event, String action, String text);

    void notifyWithItems(int event, Vector items);

    void notifyTriple(String ownerId, String url, String referer);

    void notifyMessage(String message);

    void notifyWithParams(String post, String url, String method, Hashtable headers);

    void notifyPair(String a, String b);

    void notifyItems(Vector items);
}
