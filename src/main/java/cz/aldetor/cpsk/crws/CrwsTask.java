package cz.aldetor.cpsk.crws;

import cz.aldetor.cpsk.lib.task.Task;

/**
 * Marker type: adds no members to Task, so any Task-based handling applies unchanged.
 */
public interface CrwsTask extends Task {
}
