package cz.aldetor.cpsk.lib.task;

/**
 * An activity that hosts a TaskFragment.
 */
public interface TaskCallbacks {
	TaskFragment getTaskFragment();
}
