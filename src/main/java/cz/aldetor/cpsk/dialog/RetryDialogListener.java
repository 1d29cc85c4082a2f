/*
 * Callbacks a host activity implements to learn whether the user closed the cannot-buy dialog or
 * asked to retry.
 */
package cz.aldetor.cpsk.dialog;

public interface RetryDialogListener {
    void onDismissed();

    void onRetryRequested();
}
