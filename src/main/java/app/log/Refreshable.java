package app.log;

/**
 * A view that shows something that depends on the time (a ticket's validity): it is drawn again
 * when the server time is synced.
 */
public interface Refreshable
{
	void refresh();
}
