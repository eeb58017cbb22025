/*
 * Delivers queued requests to registered listeners on one worker thread. register and unregister
 * keep names and targets as parallel vectors, index i of one matching index i of the other; start
 * launches run, which takes requests from an unbounded BoundedBuffer and calls dispatch for each
 * while holding lock, the same monitor that guards registration and stop. dispatch tests every
 * target against the request and calls the CallbackListener or ResponseHandler method chosen by
 * its type and code. stop ends the loop by clearing running and shutting the queue down, which
 * releases a blocked take.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class EventDispatcher implements Runnable {

    /**
     * Set by start and cleared by stop; the worker loop runs while it is true.
     */
    private boolean running = false;

    private Vector names;

    private Vector targets;

    private int pendingCount = 0;

    /**
     * Built with capacity 0, so offers never wait for space.
     */
    public BoundedBuffer queue;

    private Thread worker;

    private final Object lock = new Object();

    /**
     * Passed to take as the match object; when null the worker takes the queue's first item.
     */
    public Object target;

    public EventDispatcher() {
        names = new Vector(5);
        targets = new Vector(5);
        queue = new BoundedBuffer(0);
    }

    /**
     * The running check makes repeated calls start only one worker; exceptions from creating or
     * starting the thread are swallowed.
     */
    public final void start() {
        try {
            if (running) {
                return;
            }
            running = true;

            worker = new Thread(this);
            worker.start();
        } catch (Exception ex) {
        }
    }

    /**
     * If target is already registered, the new pair goes in just before its first entry, otherwise
     * at the end, so one target can hold several names. Example: targets A, B plus register("x",
     * B) gives A, B, B with "x" at index 1. Returns false only for a null target.
     */
    public final boolean register(String eventName, Object target) {
        if (target == null) {
            return false;
        }

        synchronized (lock) {
            int idx = targets.indexOf(target);

            if (idx >= 0) {
                names.insertElementAt(eventName, idx);
                targets.insertElementAt(target, idx);
            } else {
                names.addElement(eventName);
                targets.addElement(target);
            }
        }
        return true;
    }

    /**
     * Removes only the first pair for target, leaving any other names it was registered under.
     */
    public final boolean unregister(Object target) {
        boolean removed = false;
        if (target == null) {
            return removed;
        }

        synchronized (lock) {
            int idx = targets.indexOf(target);

            if (idx >= 0) {
                names.removeElementAt(idx);
                targets.removeElementAt(idx);

                removed = true;
            }
        }

        return removed;
    }

    /**
     * put never waits, so priority only picks the queue section: 10 the end of the front section,
     * 5 the end of the back section, anything else the end of the queue.
     */
    public final boolean enqueue(Object request, int priority) {
        queue.put(request, priority);
        return true;
    }

    /**
     * take blocks until the queue has an item or is shut down; a null result or any Throwable
     * loops back to recheck running.
     */
    public final void run() {
        while (running) {
            try {
                Object request = this.queue.take(0, this.target, 0);
                if (request == null) {
                    continue;
                }

                // Holding lock keeps register, unregister and stop from changing the vectors while
                // dispatch walks them.
                synchronized (lock) {
                    dispatch(request);
                }
            } catch (Throwable t) {
                continue;
            }
        }
    }

    /**
     * Offers the request to every target in registration order; a target whose test or callback
     * throws is skipped without stopping the others. Returns false only when an exception is
     * raised outside that per-target try.
     */
    private boolean dispatch(Object requestObj) {
        boolean dispatched = true;
        int i = 0;

        try {
            while (i < this.targets.size()) {
                String eventName = (String) this.names.elementAt(i);

                Object target = this.targets.elementAt(i);

                if (target != null && requestObj != null) {
                    String targetName = eventName;

                    Object obj = target;

                    boolean applicable = false;

                    try {
                        Request r = (Request) requestObj;

                        // Type 1 requests go to targets registered with a null or empty name, or
                        // with a name equal to the request key.
                        if (r.type == 1) {
                            String targetKey = targetName;
                            String requestKey = r.key;

                            if (targetKey == null || targetKey.equals("")) {
                                applicable = true;
                            } else if (!targetKey.equals(requestKey)) {
                                applicable = false;
                            } else {
                                applicable = true;
                            }
                        } else {
                            // For other types the event name must be a number; 1 takes every kind
                            // except 100 and 56, 2 takes only 100, and 3 takes only 56. A
                            // non-numeric name throws and that target is skipped.
                            HttpRequest httpRequest = (HttpRequest) r.params.elementAt(0);

                            int kind = httpRequest.kind;

                            switch (Integer.parseInt(targetName)) {
                                case 1:
                                    applicable = kind != 100 && kind != 56;
                                    break;
                                case 2:
                                    applicable = kind == 100;
                                    break;
                                case 3:
                                    applicable = kind == 56;
                                    break;
                                default:
                                    applicable = false;
                                    break;
                            }

                        }
                        // Each branch casts the target to the listener type the code needs; a
                        // target of another type throws ClassCastException and is skipped.
                        if (applicable) {
                            if (r.type == 1) {
                                switch (r.code) {
                                    case 1003:
                                        CallbackListener callback = (CallbackListener) obj;
                                        Vector params = r.params;
                                        String response = (String) params.elementAt(0);
                                        callback.notifyMessage(response);
                                        break;

                                    // Params are url, post body, method and referer; only a
                                    // non-null referer becomes a Referer header, and the callback
                                    // gets the body before the url.
                                    case 1004:
                                        CallbackListener callback2 = (CallbackListener) obj;
                                        Vector params2 = r.params;
                                        String url = (String) params2.elementAt(0);
                                        String post = (String) params2.elementAt(1);
                                        String method = (String) params2.elementAt(2);
                                        String referer = (String) params2.elementAt(3);
                                        Hashtable headers = new Hashtable();
                                        if (referer != null) {
                                            headers.put("Referer", referer);
                                        }

                                        callback2.notifyWithParams(post, url, method, headers);
                                        break;

                                    // Passes the request key along with params 0 and 1.
                                    case 1000:
                                        CallbackListener callback3 = (CallbackListener) obj;
                                        Vector params3 = r.params;
                                        String url3 = (String) params3.elementAt(0);
                                        String referer3 = (String) params3.elementAt(1);
                                        callback3.notifyTriple(r.key, url3, referer3);
                                        break;

                                    case 1005:
                                        CallbackListener callback4 = (CallbackListener) obj;
                                        Vector params2b = r.params;
                                        String first = (String) params2b.elementAt(0);
                                        String second = (String) params2b.elementAt(1);
                                        callback4.notifyPair(first, second);
                                        break;

                                    case 1006:
                                        CallbackListener callback5 = (CallbackListener) obj;
                                        Vector items = r.params;
                                        callback5.notifyItems(items);
                                        break;

                                    default:
                                        // Codes 0 to 499 pass the first param as payload, 500 to
                                        // 999 pass the whole params vector, and 5000 and up pass
                                        // the referer as payload, which sendRequestWithReferer
                                        // fills while leaving params null. Other codes, such as
                                        // negatives or 2000, reach no callback.
                                        if (r.code >= 0 && r.code < 500) {
                                            CallbackListener callback6 = (CallbackListener) obj;
                                            Vector fullParams = r.params;

                                            Object payload = fullParams.elementAt(0);

                                            Vector remaining = new Vector(1);
                                            for (int it = 1; it < fullParams.size(); it++) {
                                                remaining.addElement(fullParams.elementAt(it));
                                            }

                                            callback6.notifyWithPayload(r.code, r.name, payload);
                                        } else if (r.code >= 500 && r.code < 1000) {
                                            CallbackListener callback7 = (CallbackListener) obj;
                                            Vector params7 = r.params;

                                            callback7.notifyWithItems(r.code, params7);

                                        } else if (r.code >= 5000) {
                                            CallbackListener callback8 = (CallbackListener) obj;
                                            callback8.notifyWithPayload(r.code, r.name, r.referer);
                                        }
                                        break;
                                }

                            } else {
                                // Requests of other types carry an HttpRequest at params 0; codes
                                // 5000 to 5004 and 6009 also carry a Vector at params 1, and any
                                // unlisted code carries a String there.
                                switch (r.code) {
                                    case 5000:
                                    case 5001:
                                    case 5002:
                                    case 5003:
                                    case 5004:
                                        ResponseHandler handler = (ResponseHandler) obj;
                                        Vector httpParams = r.params;

                                        HttpRequest pp = (HttpRequest) httpParams.elementAt(0);
                                        Vector items = (Vector) httpParams.elementAt(1);

                                        handler.handleItems(r.code, pp, items);
                                        break;

                                    case 6009:
                                        ResponseHandler handler2 = (ResponseHandler) obj;
                                        Vector httpParams2 = r.params;

                                        HttpRequest pp2 = (HttpRequest) httpParams2.elementAt(0);
                                        Vector items2 = (Vector) httpParams2.elementAt(1);

                                        handler2.handleItems(r.code, pp2, items2);
                                        break;

                                    case 1000: {
                                        ResponseHandler handler3 = (ResponseHandler) obj;
                                        Vector httpParams3 = r.params;

                                        HttpRequest pp3 = (HttpRequest) httpParams3.elementAt(0);

                                        handler3.handleResponse(pp3);
                                    }
                                    break;

                                    default:
                                        ResponseHandler handler4 = (ResponseHandler) obj;

                                        Vector httpParams4 = r.params;

                                        HttpRequest pp4 = (HttpRequest) httpParams4.elementAt(0);

                                        String key4 = (String) httpParams4.elementAt(1);

                                        handler4.handleText(r.code, pp4, key4);
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                    }
                }

                i++;
            }
        } catch (Exception ex) {
            dispatched = false;
        }

        return dispatched;
    }

    /**
     * Shutting the queue down wakes a worker blocked in take, which then finds running false and
     * exits; the registrations are dropped under lock.
     */
    public final void stop() {
        running = false;

        queue.shutdown();
        synchronized (lock) {
            names.removeAllElements();
            targets.removeAllElements();
        }
    }

    /**
     * Wraps the arguments in a type 1 Request and queues it with mode 5, the end of the back
     * section.
     */
    public final void sendRequest(int msgType, String key, String name, Vector params, int priority) {
        Request req = new Request((byte) 1, msgType, key, name, params);

        enqueue(req, 5);
    }

    /**
     * Builds and queues the same type 1 Request as sendRequest.
     */
    public final void sendRequestAsync(int msgType, String key, String name, Vector params, int priority) {
        Request req = new Request((byte) 1, msgType, key, name, params);
        enqueue(req, 5);
    }

    /**
     * Queues a type 1 Request with null params and the referer set, the form the code 5000 and up
     * branch of dispatch reads.
     */
    public final void sendRequestWithReferer(int msgType, String key, String name, String referer, int priority) {
        Request req = new Request((byte) 1, msgType, key, name, null);

        req.referer = referer;

        enqueue(req, 5);
    }
}
