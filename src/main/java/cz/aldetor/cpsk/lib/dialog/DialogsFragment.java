/*
 * Shows error, alert, info, message and caller-supplied dialogs over the host, and tracks the
 * current one in the dialog field under the single DIALOG_TAG. While isReady is false, each show
 * or dismiss method hands a runnable carrying its arguments to runWhenReady and returns. Once
 * ready, it swaps the previous dialog for the new one through DialogFactory, MessageDialogFragment
 * or DialogArgs.replaceDialog, and stores the result. The three nested dialog classes keep their
 * message, finish flag and four colours in their arguments. Their button listeners and their
 * onCancel dismiss them and, if the flag is set, finish the activity. onActivityCreated rereads
 * the field by tag, so a dialog restored with the activity is tracked again.
 */
package cz.aldetor.cpsk.lib.dialog;

import app.callback.ListUtils;

import app.connect.ConnectionRunnable;

import concurrent.AnimationEndHandler;

import app.log.DialogArgs;

import app.prompts.DialogCallRunnable;

import prompts.DialogFactory;

import prompts.MessageDialogFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskResult;
import cz.aldetor.cpsk.lib.task.Task;

import base.PlayServicesHandler;

import java.util.ArrayList;

import res.R;

public class DialogsFragment extends PlayServicesHandler {

    /**
     * Every show path passes this tag, and dismissDialog and onActivityCreated look dialogs up by
     * it. The field and the fragment manager therefore refer to the same dialog.
     */
    public static final String DIALOG_TAG = ListUtils.concat(DialogsFragment.class.getName(), ".Dialog");
    /**
     * The dialog last shown or found under DIALOG_TAG, or null. Each show method passes it on as
     * the dialog being replaced before overwriting it.
     */
    public DialogFragment dialog;

    /**
     * Before the host is ready, the call is deferred with the code 1; showErrorMsg, showAlert and
     * showInfo use 0, 2 and 3. The factory receives the current dialog and returns the new one,
     * which becomes the tracked dialog.
     */
    public final void showError(CharSequence charSequence, int titleColor, int buttonsColor, int backgroundColor, int textColor) {
        if (!isReady) {
            runWhenReady(new DialogCallRunnable(this, charSequence, titleColor, buttonsColor, backgroundColor, textColor, 1));
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        // Read before the assignment below, so the factory gets the dialog being replaced and not
        // the new one.
        DialogFragment dialogFragment = this.dialog;
        String string = getString(R.string.error);
        this.dialog = DialogFactory.create(fragmentManager, dialogFragment, DIALOG_TAG, null, string, charSequence, false, false, false, null, null, null, titleColor, buttonsColor, backgroundColor, textColor);
    }

    public final void showAlert(CharSequence charSequence, int titleColor, int buttonsColor, int backgroundColor, int textColor) {
        if (!isReady) {
            runWhenReady(new DialogCallRunnable(this, charSequence, titleColor, buttonsColor, backgroundColor, textColor, 2));
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        DialogFragment dialogFragment = this.dialog;
        String string = getString(R.string.alert);
        this.dialog = DialogFactory.create(fragmentManager, dialogFragment, DIALOG_TAG, null, string, charSequence, false, false, false, null, null, null, titleColor, buttonsColor, backgroundColor, textColor);
    }

    public final void showInfo(CharSequence charSequence, int titleColor, int buttonsColor, int backgroundColor, int textColor) {
        if (!isReady) {
            runWhenReady(new DialogCallRunnable(this, charSequence, titleColor, buttonsColor, backgroundColor, textColor, 3));
            return;
        }
        // Same path as showError and showAlert, but the title argument is a literal rather than a
        // string resource.
        this.dialog = DialogFactory.create(getFragmentManager(), this.dialog, DIALOG_TAG, null, "", charSequence, false, false, false, null, null, null, titleColor, buttonsColor, backgroundColor, textColor);
    }

    public final void showErrorMsg(CharSequence charSequence, int titleColor, int buttonsColor, int backgroundColor, int textColor) {
        if (!isReady) {
            runWhenReady(new DialogCallRunnable(this, charSequence, titleColor, buttonsColor, backgroundColor, textColor, 0));
            return;
        }
        // The old dialog must be saved first, because this.dialog is overwritten on the next line.
        // replaceDialog then needs both the old and the new dialog.
        DialogFragment dialogFragment = this.dialog;
        // The finish flag is fixed to true, so dismissing or cancelling this dialog finishes the
        // activity whenever one is attached.
        this.dialog = ErrorMsgDialog.newInstance(charSequence, true, titleColor, buttonsColor, backgroundColor, textColor);
        DialogArgs.replaceDialog(getFragmentManager(), dialogFragment, this.dialog, DIALOG_TAG);
    }

    /**
     * Lets the error provide its own dialog if it implements ITaskErrorWtDialog; otherwise it
     * builds an ErrorMsgDialog from the error's message for the task. Readiness is handled by
     * showFragment, so this method does not check isReady itself.
     */
    public final void showTaskError(Task task, TaskResult taskResult, boolean finish, int titleColor, int buttonsColor, int backgroundColor, int textColor) {
        if (taskResult.getError() instanceof ITaskErrorWtDialog) {
            showFragment(((ITaskErrorWtDialog) taskResult.getError()).getDialog());
        } else {
            // Requires getError() to be non-null: a null error fails the instanceof test and
            // reaches getMsg here. The finish argument only matters on this branch.
            showFragment(ErrorMsgDialog.newInstance(taskResult.getError().getMsg(task), finish, titleColor, buttonsColor, backgroundColor, textColor));
        }
    }

    public final void showMessage(CharSequence charSequence) {
        if (!isReady) {
            // Deferred with the code 6; showFragment uses 5 and dismissDialog uses 4 with a
            // different runnable type.
            runWhenReady(new AnimationEndHandler(6, this, charSequence, false));
            return;
        }
        this.dialog = MessageDialogFragment.create(getFragmentManager(), this.dialog, DIALOG_TAG, null, charSequence, false, -1);
    }

    /**
     * The message in the screen's dialog colours; the message dialog takes the colours of the
     * theme, so they are not used here.
     */
    public final void showMessage(CharSequence charSequence, int titleColor, int buttonsColor, int backgroundColor, int textColor) {
        showMessage(charSequence);
    }

    /**
     * Removes the tracked dialog only when it is a MessageDialogFragment. Error, alert and thanks
     * dialogs, or any other fragment, stay shown and stay in the field.
     */
    public final void dismissDialog() {
        if (!isReady) {
            runWhenReady(new ConnectionRunnable(this, 4));
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        // After recreation the field can be null while a dialog still sits in the fragment
        // manager, so the dialog is looked up by tag first.
        if (this.dialog == null) {
            this.dialog = (DialogFragment) fragmentManager.findFragmentByTag(DIALOG_TAG);
        }
        // Amounts to checking that the dialog is a MessageDialogFragment, since instanceof is
        // already false for null.
        if (!(this.dialog == null || !(this.dialog instanceof MessageDialogFragment))) {
            fragmentManager.beginTransaction().remove(this.dialog).commit();
            this.dialog = null;
        }
    }

    /**
     * Shows any ready-built dialog fragment in place of the tracked one, deferring with the code 5
     * until isReady.
     */
    public final void showFragment(DialogFragment fragment) {
        if (!isReady) {
            runWhenReady(new AnimationEndHandler(5, this, fragment, false));
        } else {
            // replaceDialog is given the old dialog, so the field is updated only after the call.
            DialogArgs.replaceDialog(getFragmentManager(), this.dialog, fragment, DIALOG_TAG);
            this.dialog = fragment;
        }
    }

    /**
     * A task error that supplies its own dialog; showTaskError shows that dialog instead of a
     * generic error message.
     */
    public interface ITaskErrorWtDialog extends TaskErrors.ITaskError {
        DialogFragment getDialog();
    }

    /**
     * A thanks dialog whose message, finish flag and colours travel in the fragment arguments.
     * This lets the fragment framework recreate it with the same content.
     */
    public static class ThanksMsgDialog extends eu.inmite.android.lib.dialogs.b {
        private static final String BUNDLE_BACKGROUND_COLOR = "ThanksMsgDialog.background_color";
        private static final String BUNDLE_BUTTONS_COLOR = "ThanksMsgDialog.buttons_color";
        private static final String BUNDLE_TEXT_COLOR = "ThanksMsgDialog.text_color";
        private static final String BUNDLE_TITLE_COLOR = "ThanksMsgDialog.title_color";
        /**
         * Copied from the arguments in build. It stays false until build runs, so isFinish and
         * onCancel read the value only after the dialog has been built.
         */
        private boolean finish;

        /**
         * Static accessor for the private flag, used by ThanksDismissListener, which lives in its
         * own file.
         */
        public static boolean isFinish(ThanksMsgDialog thanksMsgDialog) {
            return thanksMsgDialog.finish;
        }

        /**
         * The colour keys carry the class name, while "msg" and "finish" are shared with the other
         * two dialog classes. setCancelable(true) lets back or an outside tap cancel the dialog,
         * which routes to onCancel.
         */
        public static ThanksMsgDialog newInstance(CharSequence charSequence, boolean finish, int titleColor, int buttonsColor, int backgroundColor, int textColor) {
            Bundle bundle = new Bundle();
            bundle.putCharSequence("msg", charSequence);
            bundle.putBoolean("finish", finish);
            bundle.putInt(BUNDLE_TITLE_COLOR, titleColor);
            bundle.putInt(BUNDLE_BUTTONS_COLOR, buttonsColor);
            bundle.putInt(BUNDLE_BACKGROUND_COLOR, backgroundColor);
            bundle.putInt(BUNDLE_TEXT_COLOR, textColor);
            ThanksMsgDialog thanksMsgDialog = new ThanksMsgDialog();
            thanksMsgDialog.setArguments(bundle);
            thanksMsgDialog.setCancelable(true);
            return thanksMsgDialog;
        }

        /**
         * Reads everything back from the arguments and copies the four colours, title and message
         * onto the builder. It adds one button whose listener dismisses the dialog and may finish
         * the activity.
         */
        @Override
        public eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle bundle) {
            Bundle arguments = getArguments();
            CharSequence charSequence = arguments.getCharSequence("msg");
            this.finish = arguments.getBoolean("finish");
            int titleColor = arguments.getInt(BUNDLE_TITLE_COLOR);
            int buttonsColor = arguments.getInt(BUNDLE_BUTTONS_COLOR);
            int backgroundColor = arguments.getInt(BUNDLE_BACKGROUND_COLOR);
            int textColor = arguments.getInt(BUNDLE_TEXT_COLOR);
            builder.t = titleColor;
            builder.s = buttonsColor;
            builder.r = backgroundColor;
            builder.u = textColor;
            builder.d = getString(R.string.thanks);
            builder.l = charSequence;
            builder.b(17039370, new ThanksDismissListener(this));
            return builder;
        }

        /**
         * The cancel path, such as back or an outside tap, bypasses the button listener, so it
         * repeats the finish check here.
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {
            super.onCancel(dialogInterface);
            if (this.finish && getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Same structure as ThanksMsgDialog, with the alert title string and an AlertDismissListener
     * on its button.
     */
    public static class AlertMsgDialog extends eu.inmite.android.lib.dialogs.b {
        private static final String BUNDLE_BACKGROUND_COLOR = "AlertMsgDialog.background_color";
        private static final String BUNDLE_BUTTONS_COLOR = "AlertMsgDialog.buttons_color";
        private static final String BUNDLE_TEXT_COLOR = "AlertMsgDialog.text_color";
        private static final String BUNDLE_TITLE_COLOR = "AlertMsgDialog.title_color";
        private boolean finish;

        public static boolean isFinish(AlertMsgDialog alertMsgDialog) {
            return alertMsgDialog.finish;
        }

        public static AlertMsgDialog newInstance(CharSequence charSequence, boolean finish, int titleColor, int buttonsColor, int backgroundColor, int textColor) {
            Bundle bundle = new Bundle();
            bundle.putCharSequence("msg", charSequence);
            bundle.putBoolean("finish", finish);
            bundle.putInt(BUNDLE_TITLE_COLOR, titleColor);
            bundle.putInt(BUNDLE_BUTTONS_COLOR, buttonsColor);
            bundle.putInt(BUNDLE_BACKGROUND_COLOR, backgroundColor);
            bundle.putInt(BUNDLE_TEXT_COLOR, textColor);
            AlertMsgDialog alertMsgDialog = new AlertMsgDialog();
            alertMsgDialog.setArguments(bundle);
            alertMsgDialog.setCancelable(true);
            return alertMsgDialog;
        }

        @Override
        public eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle bundle) {
            Bundle arguments = getArguments();
            CharSequence charSequence = arguments.getCharSequence("msg");
            this.finish = arguments.getBoolean("finish");
            int titleColor = arguments.getInt(BUNDLE_TITLE_COLOR);
            int buttonsColor = arguments.getInt(BUNDLE_BUTTONS_COLOR);
            int backgroundColor = arguments.getInt(BUNDLE_BACKGROUND_COLOR);
            int textColor = arguments.getInt(BUNDLE_TEXT_COLOR);
            builder.t = titleColor;
            builder.s = buttonsColor;
            builder.r = backgroundColor;
            builder.u = textColor;
            builder.d = getString(R.string.alert);
            builder.l = charSequence;
            builder.b(17039370, new AlertDismissListener(this));
            return builder;
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            super.onCancel(dialogInterface);
            if (this.finish && getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Same structure as ThanksMsgDialog, with the error title string and an ErrorDismissListener
     * on its button. Both showErrorMsg and showTaskError create it.
     */
    public static class ErrorMsgDialog extends eu.inmite.android.lib.dialogs.b {
        private static final String BUNDLE_BACKGROUND_COLOR = "ErrorMsgDialog.background_color";
        private static final String BUNDLE_BUTTONS_COLOR = "ErrorMsgDialog.buttons_color";
        private static final String BUNDLE_TEXT_COLOR = "ErrorMsgDialog.text_color";
        private static final String BUNDLE_TITLE_COLOR = "ErrorMsgDialog.title_color";
        private boolean finish;

        public static boolean isFinish(ErrorMsgDialog errorMsgDialog) {
            return errorMsgDialog.finish;
        }

        public static ErrorMsgDialog newInstance(CharSequence charSequence, boolean finish, int titleColor, int buttonsColor, int backgroundColor, int textColor) {
            Bundle bundle = new Bundle();
            bundle.putCharSequence("msg", charSequence);
            bundle.putBoolean("finish", finish);
            bundle.putInt(BUNDLE_TITLE_COLOR, titleColor);
            bundle.putInt(BUNDLE_BUTTONS_COLOR, buttonsColor);
            bundle.putInt(BUNDLE_BACKGROUND_COLOR, backgroundColor);
            bundle.putInt(BUNDLE_TEXT_COLOR, textColor);
            ErrorMsgDialog errorMsgDialog = new ErrorMsgDialog();
            errorMsgDialog.setArguments(bundle);
            errorMsgDialog.setCancelable(true);
            return errorMsgDialog;
        }

        @Override
        public eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle bundle) {
            Bundle arguments = getArguments();
            CharSequence charSequence = arguments.getCharSequence("msg");
            this.finish = arguments.getBoolean("finish");
            int titleColor = arguments.getInt(BUNDLE_TITLE_COLOR);
            int buttonsColor = arguments.getInt(BUNDLE_BUTTONS_COLOR);
            int backgroundColor = arguments.getInt(BUNDLE_BACKGROUND_COLOR);
            int textColor = arguments.getInt(BUNDLE_TEXT_COLOR);
            builder.t = titleColor;
            builder.s = buttonsColor;
            builder.r = backgroundColor;
            builder.u = textColor;
            builder.d = getString(R.string.error);
            builder.l = charSequence;
            builder.b(17039370, new ErrorDismissListener(this));
            return builder;
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
            super.onCancel(dialogInterface);
            if (this.finish && getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * Picks up a dialog the fragment manager restored under DIALOG_TAG, so later show calls
     * replace it and dismissDialog can remove it.
     */
    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        this.dialog = (DialogFragment) getFragmentManager().findFragmentByTag(DIALOG_TAG);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 100 delivers speech recognition results
        if (requestCode != 100) {
            // Any other request code is handled by the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        } else if (resultCode == -1) {
            ArrayList<String> matches = data.getStringArrayListExtra("android.speech.extra.RESULTS");
            if (matches != null && matches.size() > 0 && getActivity() != null) {
                throw new ClassCastException();
            }
        }
    }
}
