/*
 * Closes the automatic-refresh dialog without writing its selected mode to the settings.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

public final class DismissClickListener4 implements View.OnClickListener
{
	public final SettingsActivity.AutomaticRefreshDialog dialog;

	public DismissClickListener4(SettingsActivity.AutomaticRefreshDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
	}
}
