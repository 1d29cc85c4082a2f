/*
 * Stand-in for the unserved styled-dialogs library (eu.inmite.android.lib.dialogs); written from
 * the callers, which use it under this name.
 */
package eu.inmite.android.lib.dialogs;

/**
 * Listener of a dialog's positive button. The dialog finds it in its target fragment or its host
 * activity (b.getPositiveButtonDialogListeners); the callers call no member of it.
 */
public interface c_2
{
}
