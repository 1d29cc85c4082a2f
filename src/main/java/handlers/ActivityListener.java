package handlers;

/**
 * Marks the app's own activities (BaseActivity and its subclasses).
 */
public interface ActivityListener
{
}
