/*
 * An empty interface; it declares no methods for implementers to supply.
 */
package cz.aldetor.cpsk.dialog;

public interface DialogHostCallback {
}
