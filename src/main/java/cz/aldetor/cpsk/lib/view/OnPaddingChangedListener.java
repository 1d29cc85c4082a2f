/*
 * Empty interface; PaddedRelativeLayout stores it and casts it to PaddedListCallback to notify.
 */
package cz.aldetor.cpsk.lib.view;

public interface OnPaddingChangedListener {
}
