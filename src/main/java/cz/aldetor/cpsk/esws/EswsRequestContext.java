package cz.aldetor.cpsk.esws;

import cz.aldetor.cpsk.lib.task.Task2;

/**
 * Marker type. It adds nothing to Task2, so any request context is a Task2.
 */
public interface EswsRequestContext extends Task2 {
}
