/*
 * An activity implements this callback to learn that a dialog was closed or cancelled.
 */
package cz.aldetor.cpsk.dialog;

public interface DialogCancelListener {

    void onDialogCancel();

}
