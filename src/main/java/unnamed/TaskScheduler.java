/*
 * Counts down queued ScheduledTask entries on one timer tick every 500 ms and calls the owner back
 * for kind 1 tasks that come due. All methods share the task Vector under lock, and stop cancels
 * the timer.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public final class TaskScheduler extends TimerTask {
	Object lock = new Object();
	Vector tasks = new Vector();

	private Timer timer = new Timer();
	
	public TaskScheduler() {
		try {
			timer.schedule(this, 500, 500);
		} catch (IllegalStateException ise) {
			// the timer can no longer take this task
		}
	}

	public final void addTask(ScheduledTask pt) {
		synchronized (lock) {
			tasks.addElement(pt);
			lock.notifyAll();
		}
	}

	public final void run() {
		synchronized (lock) {
			if (tasks.size() <= 0) {
				try {
					// An empty list blocks the timer thread here until addTask or stop calls
					// notifyAll.
					lock.wait();
				} catch (InterruptedException ie) {
				}
			}
			try {
				for (int i = 0; i < tasks.size(); i++) {
					ScheduledTask pt = (ScheduledTask) tasks.elementAt(i);
					pt.remaining -= 500;
					if (pt.remaining <= 0) {
						pt.remaining = pt.period;
						// -2147483647 marks a task that repeats forever
						if (pt.repeats != -2147483647) {
							// A task with repeats 3 fires three times and is then removed; the
							// callback below still runs on that last firing.
							pt.repeats--;
							if (pt.repeats <= 0) {
								tasks.removeElementAt(i);
								// Stepping back keeps the element shifted into slot i from being
								// skipped.
								i--;
							}
						}
						switch (pt.kind) {
						case 1:
							pt.owner.onResult(pt.itemId, pt);
							break;
						default:
							break;
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

	public final void removeTasks(String taskName) {
		if (taskName == null)
			return;
		synchronized (lock) {
			for (int i = 0; i < tasks.size(); i++) {
				ScheduledTask pt = (ScheduledTask) tasks.elementAt(i);
				if (taskName.equals(pt.id)) {
					tasks.removeElementAt(i);
					i--;
				}
			}
		}
	}

	public final void stop() {
		synchronized (lock) {
			tasks.removeAllElements();
			lock.notifyAll();
			timer.cancel();
		}
	}

}
