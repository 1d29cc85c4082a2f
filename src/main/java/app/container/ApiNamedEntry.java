/*
 * Abstract LocalEventReceiver subclass that only forwards its string to the superclass
 * constructor.
 */
package app.container;

public abstract class ApiNamedEntry extends LocalEventReceiver {
    public ApiNamedEntry(String str) {
        super(str);
    }
}
