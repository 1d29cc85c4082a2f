/*
 * Click handler for a prompt dialog's buttons. It reports the prompt's current input together with
 * the id stored in the dialog's arguments, then dismisses the dialog.
 */
package app.prompts;

import android.view.View;

import prompts.PromptDialogFragment;

public final class PromptClickListener implements View.OnClickListener {
    public final PromptDialogFragment prompt;
    public final int mode;
    public PromptClickListener(PromptDialogFragment prompt, int mode) {
        this.mode = mode;
        this.prompt = prompt;
    }
    @Override
    public void onClick(View v) {
        // Mode 0 sends the result with false as its last argument and any other mode with true;
        // both branches send the result before calling dismiss.
        switch (mode) {
            case 0: {
                PromptDialogFragment prompt = this.prompt;
                String stateId = prompt.getArguments().getString("PromptDialog.id");
                prompt.sendResult(prompt.input, stateId, false);
                prompt.dismiss();
                break;
            }
            default: {
                PromptDialogFragment prompt = this.prompt;
                String stateId = prompt.getArguments().getString("PromptDialog.id");
                prompt.sendResult(prompt.input, stateId, true);
                prompt.dismiss();
            }
        }
    }
}
