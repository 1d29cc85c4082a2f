/*
 * Keeps a FIFO of queued tasks and runs the head on the given executor. The head stays in the
 * queue while it runs, and current records which task was started last. Every method locks on the
 * TaskQueue itself, so cancel, isCurrentQueued and startNext never overlap.
 */
package cz.aldetor.cpsk.lib.task;

import android.os.Handler;
import android.os.Looper;

import app.container.BaseTaskHost;

import java.util.Iterator;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public final class TaskQueue {
    public static final int NONE = 0;
    
    public final Task2 owner;
    public final Executor executor;

    public final LinkedBlockingQueue queue = new LinkedBlockingQueue();
    public QueuedTask current;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TaskQueue(BaseTaskHost owner, ThreadPoolExecutor executor) {
        this.owner = owner;
        this.executor = executor;
    }
    
    /**
     * Cancels and removes every queued task whose listener equals the given one, including a head
     * that is already running. Removing through the iterator lets the scan go on after each
     * removal.
     */
    public final synchronized void cancel(TaskCompletionListener listener) {
        Iterator iterator = queue.iterator();
        while (iterator.hasNext()) {
            QueuedTask task = (QueuedTask) iterator.next();
            if (task.listener.equals(listener)) {
                QueuedTask.cancel(task);
                iterator.remove();
            }
        }
    }
    
    public final synchronized boolean isCurrentQueued() {
        QueuedTask currentTask = current;
        return currentTask != null && currentTask == queue.peek();
    }

    /**
     * Peeks without removing, so calling this again before the head is taken out hands the same
     * task to the executor a second time. An empty queue sets current to null.
     */
    public final synchronized void startNext() {
        QueuedTask next = (QueuedTask) queue.peek();
        current = next;
        if (next != null) {
            executor.execute(next);
        }
    }
}
