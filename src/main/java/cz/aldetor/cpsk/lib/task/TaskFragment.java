package cz.aldetor.cpsk.lib.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.concurrent.TaskDispatcher;
import app.container.BaseTaskHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Headless fragment that starts tasks for its activity and its fragments. Tasks run off the main
 * thread (TaskDispatcher); each result comes back on the main thread to the TaskCompletionListener
 * that owns the task: the activity when the owner id is null, else the fragment with that owner id
 * (see createTaskOwnerId). A result that arrives while the activity is stopped or being recreated
 * waits and is delivered when the fragment resumes. A task is known by its tag and owner id;
 * starting it again with an equal parameter replaces the running one, while other parameters run
 * beside it (e.g. one search for each favourite), and cancelling the tag cancels them all.
 */
public class TaskFragment extends Fragment implements QueuedTask.Listener {
	public TaskDispatcher runner;
	public boolean destroyed = false;

	private final ArrayList<Entry> tasks = new ArrayList<>();
	private final ArrayList<Entry> pending = new ArrayList<>();

	private static final class Entry {
		final String tag;
		final String ownerId;
		final Bundle extras;
		final boolean useCache;
		QueuedTask task;
		TaskResult result;

		Entry(String tag, String ownerId, Bundle extras, boolean useCache) {
			this.tag = tag;
			this.ownerId = ownerId;
			this.extras = extras;
			this.useCache = useCache;
		}

		boolean is(String tag, String ownerId) {
			return this.tag.equals(tag) && (ownerId == null ? this.ownerId == null : ownerId.equals(this.ownerId));
		}
	}

	public TaskFragment() {
		setRetainInstance(true);
	}

	/**
	 * The owner id of a fragment whose tasks it starts and receives: its class and tag (or id).
	 */
	public static String createTaskOwnerId(Fragment fragment) {
		return fragment.getClass().getName() + ":" + (fragment.getTag() != null ? fragment.getTag() : Integer.toString(fragment.getId()));
	}


	private TaskDispatcher getRunner() {
		if (runner == null) {
			runner = BaseTaskHost.instance.getRunner();
		}
		return runner;
	}

	/**
	 * Starts the task. With useCache, a still valid cached result of an equal parameter is
	 * delivered instead of running it again, and a cacheable result is kept for later.
	 */
	public void executeTask(String tag, TaskRequest.ITaskParam param, Bundle extras, boolean useCache, String ownerId) {
		final Iterator<Entry> running = tasks.iterator();
		while (running.hasNext()) {
			final Entry other = running.next();
			if (other.is(tag, ownerId) && other.task.param.equals(param)) {
				running.remove();
				QueuedTask.cancel(other.task);
			}
		}
		final Entry entry = new Entry(tag, ownerId, extras, useCache);
		final BaseTaskHost host = BaseTaskHost.instance;
		final TaskResult cached = useCache ? host.getCache().get(param) : null;
		entry.task = new QueuedTask(tag, param, host, this);
		if (cached != null) {
			cached.setFromCache(true);
			entry.result = cached;
			pending.add(entry);
			deliverPending();
		} else {
			tasks.add(entry);
			getRunner().submit(entry.task);
		}
	}

	/**
	 * Cancels the running task; its result is not delivered.
	 */
	public void cancelTask(String tag, String ownerId) {
		final Iterator<Entry> running = tasks.iterator();
		while (running.hasNext()) {
			final Entry entry = running.next();
			if (entry.is(tag, ownerId)) {
				running.remove();
				QueuedTask.cancel(entry.task);
			}
		}
		final Iterator<Entry> iterator = pending.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().is(tag, ownerId)) {
				iterator.remove();
			}
		}
	}

	/**
	 * True while the task runs or its result waits for delivery.
	 */
	public boolean containsTask(String tag, String ownerId) {
		for (Entry entry : tasks) {
			if (entry.is(tag, ownerId)) {
				return true;
			}
		}
		for (Entry waiting : pending) {
			if (waiting.is(tag, ownerId)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onQueuedTaskDone(QueuedTask task, TaskResult result) {
		final Entry entry = findEntry(task);
		if (entry == null) {
			return;
		}
		tasks.remove(entry);
		if (entry.useCache && BaseTaskHost.instance != null) {
			BaseTaskHost.instance.getCache().put(task.param, result);
		}
		entry.result = result;
		pending.add(entry);
		deliverPending();
	}

	private Entry findEntry(QueuedTask task) {
		for (Entry entry : tasks) {
			if (entry.task == task) {
				return entry;
			}
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		// After the FragmentManager has resumed its fragments: an answer may push a fragment.
		new Handler(Looper.getMainLooper()).post(this::deliverPending);
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		for (Entry entry : tasks) {
			QueuedTask.cancel(entry.task);
		}
		tasks.clear();
		pending.clear();
		super.onDestroy();
	}

	private void deliverPending() {
		if (!isResumed() || pending.isEmpty()) {
			return;
		}
		final List<Entry> ready = new ArrayList<>(pending);
		pending.clear();
		for (Entry entry : ready) {
			final TaskCompletionListener listener = findListener(entry.ownerId);
			if (listener != null) {
				listener.onTaskCompleted(entry.tag, entry.result, entry.extras);
			}
		}
	}

	/**
	 * The activity for a null owner id; else the fragment with that owner id (or tag), falling
	 * back to the activity when no fragment has it.
	 */
	private TaskCompletionListener findListener(String ownerId) {
		final FragmentActivity activity = getActivity();
		if (activity == null) {
			return null;
		}
		if (ownerId != null) {
			final Fragment fragment = findFragment(activity.getSupportFragmentManager().getFragments(), ownerId);
			if (fragment != null) {
				return (TaskCompletionListener) fragment;
			}
		}
		return activity instanceof TaskCompletionListener ? (TaskCompletionListener) activity : null;
	}

	private static Fragment findFragment(List<Fragment> fragments, String ownerId) {
		for (Fragment fragment : fragments) {
			if (fragment instanceof TaskCompletionListener && fragment.isAdded()
					&& (ownerId.equals(createTaskOwnerId(fragment)) || ownerId.equals(fragment.getTag()))) {
				return fragment;
			}
			if (fragment.isAdded()) {
				final Fragment child = findFragment(fragment.getChildFragmentManager().getFragments(), ownerId);
				if (child != null) {
					return child;
				}
			}
		}
		return null;
	}
}
