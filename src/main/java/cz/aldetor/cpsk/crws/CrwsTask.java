package cz.aldetor.cpsk.crws;

import cz.aldetor.cpsk.lib.task.Task;

/**
 * The task environment as the timetable requests see it: the requests cast the post body to
 * CrwsBase.CrwsContext, so an environment that runs them implements this.
 */
public interface CrwsTask extends Task, CrwsBase.CrwsContext {
}
