package app.concurrent;

import app.container.BaseTaskHost;

import cz.aldetor.cpsk.lib.task.QueuedTask;
import cz.aldetor.cpsk.lib.task.TaskQueue;

import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks off the main thread. Tasks with the same serial execution key wait in one TaskQueue
 * and run one after another; a task without a key runs at once.
 */
public final class TaskDispatcher {
    public final BaseTaskHost host;
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30L, TimeUnit.SECONDS, new java.util.concurrent.SynchronousQueue<Runnable>());
    private final HashMap<String, TaskQueue> queues = new HashMap<>();

    public TaskDispatcher(BaseTaskHost host) {
        this.host = host;
    }

    public void submit(final QueuedTask task) {
        final String key = task.param.getSerialExecutionKey(host);
        if (key == null || key.isEmpty()) {
            executor.execute(task);
            return;
        }
        final TaskQueue queue;
        synchronized (queues) {
            TaskQueue existing = queues.get(key);
            if (existing == null) {
                existing = new TaskQueue(host, executor);
                queues.put(key, existing);
            }
            queue = existing;
        }
        task.setOnFinished(new Runnable() {
            @Override
            public void run() {
                synchronized (queue) {
                    queue.queue.remove(task);
                    queue.startNext();
                }
            }
        });
        synchronized (queue) {
            queue.queue.add(task);
            if (!queue.isCurrentQueued()) {
                queue.startNext();
            }
        }
    }
}
