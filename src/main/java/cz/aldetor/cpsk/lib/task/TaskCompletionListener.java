package cz.aldetor.cpsk.lib.task;

import android.os.Bundle;

/**
 * Receives, on the main thread, the result of a task started through TaskFragment, with the tag
 * and the extras it was started with.
 */
public interface TaskCompletionListener {
	void onTaskCompleted(String tag, TaskResult result, Bundle extras);
}
