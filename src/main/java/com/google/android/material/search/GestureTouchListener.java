package com.google.android.material.search;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cz.aldetor.cpsk.lib.base.Exceptions;

/**
 * The app's own touch listener that hands a view's touches to a gesture detector (the name is the
 * app's, not the Material library's); kind 3 serves the image flipper of DukTicketDetailView, whose
 * swipes flip the ticket images.
 */
public final class GestureTouchListener implements View.OnTouchListener
{
	public final GestureDetector detector;
	public final int kind;

	public GestureTouchListener(GestureDetector detector, int kind)
	{
		this.detector = detector;
		this.kind = kind;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (kind)
		{
			case 3:
				return detector.onTouchEvent(event);
			default:
				throw new Exceptions.NotImplementedException();
		}
	}
}
