/*
 * Starts tasks immediately on Honeycomb and later, on the given executor or with the default
 * execute. Older versions push tasks onto a stack and run them one at a time; each done() pops and
 * starts the most recently added waiting task, and the running flag records whether one is in
 * progress.
 */
package dk.daldelia.android.task;

import android.os.Build;

import java.util.Stack;
import java.util.concurrent.Executor;

public class TaskQueue {

	private static TaskQueue queue = new TaskQueue();
	private boolean running;
	private Stack<Task> tasks = new Stack<>();

	public interface Task {
		Object execute();

		Object executeOnExecutor(Executor executor);
	}

	public static TaskQueue getInstance() {
		return queue;
	}

	public synchronized void add(Task task) {
		add(task, null);
	}

	public synchronized void add(Task task, Executor executor) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			tasks.push(task);
			// Starts the task at once only when it is the sole waiting task and nothing is
			// running.
			if (tasks.size() == 1 && !running)
				done();
		} else {
			if (executor != null)
				task.executeOnExecutor(executor);
			else
				task.execute();
		}
	}

	public synchronized void done() {
		running = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (!tasks.isEmpty()) {
				running = true;
				tasks.pop().execute();
			}
		}
	}
}
