/*
 * Empty marker interface with no members and no behavior.
 */
package cz.aldetor.cpsk.dialog;

public interface DialogMarker {
}
