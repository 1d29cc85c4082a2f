/*
 * An empty interface with no methods, so implementing it only adds a type.
 */
package cz.aldetor.cpsk.dialog;

public interface DialogMarker2 {

}
