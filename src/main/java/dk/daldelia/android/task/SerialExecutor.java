package dk.daldelia.android.task;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Runs its tasks one after another on the AsyncTask thread pool. Each name gets its own executor,
 * so tasks of one service run in order while services still run side by side.
 */
public class SerialExecutor implements Executor {

    private static final String DEFAULT_NAME = SerialExecutor.class.getName();

    /**
     * Guarded by the static synchronized getInstance. Executors are never removed, so each name
     * keeps one executor for the life of the process.
     */
    private static final Map<String, SerialExecutor> EXECUTORS = new HashMap<String, SerialExecutor>();

    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private Runnable active;

    public static Executor getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    public static synchronized Executor getInstance(final String name) {
        SerialExecutor executor = EXECUTORS.get(name);
        if (executor == null) {
            executor = new SerialExecutor();
            EXECUTORS.put(name, executor);
        }
        return executor;
    }

    @Override
    public synchronized void execute(final Runnable task) {
        // scheduleNext runs in finally, so a task that throws still lets the next one start.
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // Starts work only when idle; otherwise the running task's finally picks up the new one.
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        // active becomes null once the queue is empty, which lets the next execute start the chain
        // again.
        active = tasks.poll();
        if (active != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
        }
    }
}
