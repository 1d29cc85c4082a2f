/*
 * Scheduler that holds its collaborators: an executor, the event store, a task dispatcher kept as
 * the clock, a synchronization guard and a dispatcher stored as the uploader. The constructor only
 * stores them and starts no work.
 */
package app.scheduling;

import app.concurrent.TaskDispatcher;
import app.event.EventValue;
import app.store.EventStore;
import app.sync.SynchronizationGuard;
import app.ticket.TicketDetailListener;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public final class DefaultScheduler implements Scheduler {
    /**
     * Logger named after EventValue rather than this class, so its output appears under that name.
     */
    public static final Logger logger = Logger.getLogger(EventValue.class.getName());
    public final Executor executor;
    public final EventStore eventStore;
    public final TaskDispatcher clock;
    public final SynchronizationGuard synchronizationGuard;
    public final TicketDetailListener uploader;

    public DefaultScheduler(Executor executor, EventStore eventStore, TaskDispatcher clock, SynchronizationGuard synchronizationGuard, TicketDetailListener logEventDispatcher) {
        this.executor = executor;
        this.eventStore = eventStore;
        this.clock = clock;
        this.synchronizationGuard = synchronizationGuard;
        this.uploader = logEventDispatcher;
    }
}
