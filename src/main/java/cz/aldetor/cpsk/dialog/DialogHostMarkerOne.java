/*
 * Empty marker interface with no methods; implementing it adds no behavior.
 */
package cz.aldetor.cpsk.dialog;

public interface DialogHostMarkerOne {
}
