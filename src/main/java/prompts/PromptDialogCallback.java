package prompts;

import android.os.Bundle;

/**
 * Host of a PromptDialogFragment: told which prompt was answered, with the bundle it was shown
 * with, and whether it was answered no or cancelled.
 */
public interface PromptDialogCallback
{
	void handleDownloadPromptResult(Bundle arg, String command, boolean canceled);
}
