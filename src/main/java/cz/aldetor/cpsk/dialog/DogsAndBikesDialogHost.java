/*
 * Empty interface; DialogButtonListener2 casts the info dialog's activity through it before
 * casting to DogsAndBikesActivity.
 */
package cz.aldetor.cpsk.dialog;

public interface DogsAndBikesDialogHost {
}
