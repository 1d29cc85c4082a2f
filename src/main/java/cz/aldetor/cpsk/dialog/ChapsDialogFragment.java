/*
 * A DialogsFragment subclass that adds only the constant DEFAULT_CODE, equal to 0.
 */
package cz.aldetor.cpsk.dialog;

import cz.aldetor.cpsk.lib.dialog.DialogsFragment;

public class ChapsDialogFragment extends DialogsFragment {

    public static final int DEFAULT_CODE = 0;
}
