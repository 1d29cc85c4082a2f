package com.google.android.material.search;

import android.view.MotionEvent;
import android.view.View;

import cz.aldetor.cpsk.lib.base.Exceptions;

/**
 * The app's own touch listener without a target (the name is the app's, not the Material
 * library's); kind 2 consumes every touch of the time strip of DukTicketDetailView, which only its
 * own animation scrolls.
 */
public final class BlockingTouchListener implements View.OnTouchListener
{
	public final int kind;

	public BlockingTouchListener(int kind)
	{
		this.kind = kind;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (kind)
		{
			case 2:
				return true;
			default:
				throw new Exceptions.NotImplementedException();
		}
	}
}
