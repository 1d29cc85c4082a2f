package app.concurrent;

import app.container.BaseTaskHost;

import android.os.Bundle;

import cz.aldetor.cpsk.lib.task.QueuedTask;
import cz.aldetor.cpsk.lib.task.TaskCompletionListener;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.task.TaskResult;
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
    /** Tasks started through enqueueTask that have not delivered yet, with their listeners. */
    private final java.util.ArrayList<ListenerTask> listenerTasks = new java.util.ArrayList<>();

    private static final class ListenerTask {
        final QueuedTask task;
        final TaskCompletionListener listener;

        ListenerTask(QueuedTask task, TaskCompletionListener listener) {
            this.task = task;
            this.listener = listener;
        }
    }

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

    /**
     * Runs a task for a caller that has no TaskFragment (services, the watched-journeys db). With
     * useCache a valid cached result of an equal parameter is delivered instead. The listener gets
     * the result with the extras on the main thread; ownerId is not used here.
     */
    public void enqueueTask(final String tag, final TaskRequest.ITaskParam param, final Bundle extras, boolean useCache,
                            final TaskCompletionListener listener, String ownerId) {
        final TaskResult cached = useCache ? host.getCache().get(param) : null;
        if (cached != null) {
            cached.setFromCache(true);
            new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onTaskCompleted(tag, cached, extras);
                }
            });
            return;
        }
        final ListenerTask[] entry = new ListenerTask[1];
        final QueuedTask task = new QueuedTask(tag, param, host, new QueuedTask.Listener() {
            @Override
            public void onQueuedTaskDone(QueuedTask task, TaskResult result) {
                synchronized (listenerTasks) {
                    listenerTasks.remove(entry[0]);
                }
                listener.onTaskCompleted(tag, result, extras);
            }
        });
        entry[0] = new ListenerTask(task, listener);
        synchronized (listenerTasks) {
            listenerTasks.add(entry[0]);
        }
        submit(task);
    }

    /**
     * The still running task of this tag that reports to listener, or null.
     */
    public QueuedTask findTask(String tag, TaskCompletionListener listener) {
        synchronized (listenerTasks) {
            for (ListenerTask t : listenerTasks) {
                if (t.listener == listener && t.task.tag.equals(tag)) {
                    return t.task;
                }
            }
        }
        return null;
    }

    /**
     * Forgets the task of this tag that reports to listener, without cancelling it.
     */
    public void removeTask(String tag, TaskCompletionListener listener) {
        synchronized (listenerTasks) {
            java.util.Iterator<ListenerTask> it = listenerTasks.iterator();
            while (it.hasNext()) {
                ListenerTask t = it.next();
                if (t.listener == listener && t.task.tag.equals(tag)) {
                    it.remove();
                    return;
                }
            }
        }
    }

    /**
     * Cancels every task that reports to listener; their results are not delivered.
     */
    public void cancelTasks(TaskCompletionListener listener) {
        synchronized (listenerTasks) {
            java.util.Iterator<ListenerTask> it = listenerTasks.iterator();
            while (it.hasNext()) {
                ListenerTask t = it.next();
                if (t.listener == listener) {
                    QueuedTask.cancel(t.task);
                    it.remove();
                }
            }
        }
    }
}
