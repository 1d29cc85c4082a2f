/*
 * Combines ScheduledExecutorService and ExecutorService under one type and declares nothing of its
 * own.
 */
package app.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

public interface SchedulerExecutorService extends ScheduledExecutorService, ExecutorService {
}
