package cz.aldetor.cpsk.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout counterpart of PaddedLinearLayout and PaddedRelativeLayout; ConnectionRunnable kind 25
 * re-lays it out after its padding changed.
 */
public class PaddedFrameLayout extends FrameLayout
{
	public PaddedFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
