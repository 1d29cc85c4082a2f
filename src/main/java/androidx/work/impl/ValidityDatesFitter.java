package androidx.work.impl;

import java.util.Date;

import app.ui.TimeFormats;
import cz.aldetor.cpsk.ids.duk.view.DukTicketDetailView;
import cz.aldetor.cpsk.lib.base.Exceptions;

/**
 * The app's own deferred action (the name is the app's, not the WorkManager library's); kind 4 runs
 * after DukTicketDetailView.setValidity has laid out the validity dates: when either date wraps
 * onto more lines, both are shown with the two-line pattern.
 */
public final class ValidityDatesFitter implements Runnable
{
	public final Object target;
	public final Date validSince;
	public final String pattern;
	public final Date validUntil;
	public final int kind;

	public ValidityDatesFitter(Object target, Date validSince, String pattern, Date validUntil, int kind)
	{
		this.target = target;
		this.validSince = validSince;
		this.pattern = pattern;
		this.validUntil = validUntil;
		this.kind = kind;
	}

	@Override
	public void run()
	{
		switch (kind)
		{
			case 4:
			{
				DukTicketDetailView view = (DukTicketDetailView) target;
				if (view.validSinceText.getLineCount() > 1 || view.validUntilText.getLineCount() > 1)
				{
					view.validSinceText.setText(TimeFormats.formatDateWithPattern(validSince, pattern));
					view.validUntilText.setText(TimeFormats.formatDateWithPattern(validUntil, pattern));
				}
				return;
			}
			default:
				throw new Exceptions.NotImplementedException();
		}
	}
}
