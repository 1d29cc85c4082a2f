/*
 * Closes the automatic-refresh dialog, saves its selectedMode as the settings level, and then
 * refreshes the activity's automatic-refresh label.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.common.AppSession;

public final class SettingsConfirmClickListener implements View.OnClickListener
{
	public final SettingsActivity.AutomaticRefreshDialog dialog;
	public final AppSession prefsManager;

	public SettingsConfirmClickListener(SettingsActivity.AutomaticRefreshDialog dialog, AppSession prefsManager)
	{
		this.dialog = dialog;
		this.prefsManager = prefsManager;
	}

	@Override
	public void onClick(View v)
	{
		dialog.dismiss();

		// Uložit
		prefsManager.getSettings().setLevel(dialog.selectedMode);

		// Zase update
		SettingsActivity activity = (SettingsActivity)dialog.getActivity();
		// The label refresh is skipped when getActivity() returns null, but the setting has
		// already been saved.
		if (activity != null)
		{
			activity.updateAutomaticRefreshLabel();
		}
	}
}
