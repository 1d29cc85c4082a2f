/*
 * Records which of four buttons was tapped as selectedMode 0 to 3 on the automatic-refresh dialog,
 * without saving it.
 */
package cz.aldetor.cpsk.activity;

import android.view.View;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.lib.base.Exceptions;

public final class ReminderTimeClickListener implements View.OnClickListener
{
	public final SettingsActivity.AutomaticRefreshDialog dialog;

	public ReminderTimeClickListener(SettingsActivity.AutomaticRefreshDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_off:
				dialog.selectedMode = 0;
				break;
			case R.id.btn_one_minute:
				dialog.selectedMode = 1;
				break;
			case R.id.btn_two_minutes:
				dialog.selectedMode = 2;
				break;
			case R.id.btn_five_minutes:
				dialog.selectedMode = 3;
				break;
			// Any other view id throws, so this listener must be attached only to the four buttons
			// above.
			default:
				throw new Exceptions.NotImplementedException();
		}

	}
}
