/*
 * Callback given an integer result code and its ScheduledTask.
 */
package unnamed;

public interface ResultCallback {
    void onResult(int code, ScheduledTask task);
}
