/*
 * Captures one call to a DialogsFragment, together with its text and four int arguments, so that
 * the call can run later as a Runnable. The mode field picks which show method is invoked.
 */
package app.prompts;

import cz.aldetor.cpsk.lib.dialog.DialogsFragment;

public final class DialogCallRunnable implements Runnable {
    public final DialogsFragment dialog;
    public final CharSequence text;
    public final int firstInt;
    public final int secondInt;
    public final int thirdInt;
    public final int fourthInt;
    public final int mode;
    public DialogCallRunnable(DialogsFragment dialog, CharSequence text, int firstInt, int secondInt, int thirdInt, int fourthInt, int mode) {
        this.mode = mode;
        this.dialog = dialog;
        this.text = text;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.thirdInt = thirdInt;
        this.fourthInt = fourthInt;
    }

    @Override
    public void run() {
        // Mode 0 shows an error message, 1 an error and 2 an alert; any other value, negatives
        // included, falls through to showInfo.
        switch (mode) {
            case 0: {
                dialog.showErrorMsg(text, firstInt, secondInt, thirdInt, fourthInt);
                break;
            }
            case 1: {
                dialog.showError(text, firstInt, secondInt, thirdInt, fourthInt);
                break;
            }
            case 2: {
                dialog.showAlert(text, firstInt, secondInt, thirdInt, fourthInt);
                break;
            }
            default: {
                dialog.showInfo(text, firstInt, secondInt, thirdInt, fourthInt);
            }
        }
    }
}
