package com.google.android.gms.ads.internal.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.widget.RelativeLayout;

import cz.aldetor.cpsk.activity.AcMapActivity;
import cz.aldetor.cpsk.activity.AcMapLayoutListener;
import cz.aldetor.cpsk.activity.JourneyMapActivity;
import cz.aldetor.cpsk.activity.JourneyMapLayoutListener;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.GlobalLayoutHandler;
import cz.aldetor.cpsk.fragment.FjParamCallback;
import cz.aldetor.cpsk.fragment.FjParamFragment;
import cz.aldetor.cpsk.fragment.TtsSelectorFragment;
import cz.aldetor.cpsk.view.FjDetailTrip;

/**
 * The app's end-of-animation listener of the map screens' bottom cards; kind tells the screen and
 * the animation: 2 AcMapActivity's card slid away, 3 and 4 its card slid in (AcMapLayoutListener),
 * 5 and 6 JourneyMapActivity's card slid in (JourneyMapLayoutListener), 7 its card slid away,
 * 9 the journey form's advanced parameters slid open (GlobalLayoutHandler), 10 they slid shut,
 * 11 TtsSelectorFragment's list slid in (GlobalLayoutHandler), 12 its list slid away,
 * 13 FjDetailTrip's intermediate stops slid open (GlobalLayoutHandler).
 */
public final class SlideEndListener extends AnimatorListenerAdapter
{
	public final Object target;
	public final int kind;

	public SlideEndListener(Object target, int kind)
	{
		this.target = target;
		this.kind = kind;
	}

	@Override
	public void onAnimationEnd(Animator animation)
	{
		switch (kind)
		{
			case 2:
			{
				AcMapActivity activity = (AcMapActivity) target;
				activity.rootCard.setVisibility(View.GONE);
				activity.cardAnimator = null;
				break;
			}
			case 3:
			case 4:
				((AcMapLayoutListener) target).activity.cardAnimator = null;
				break;
			case 5:
			case 6:
				((JourneyMapLayoutListener) target).activity.positionAnimator = null;
				break;
			case 7:
			{
				JourneyMapActivity activity = (JourneyMapActivity) target;
				activity.positionAnimator = null;
				activity.bottomCard.setVisibility(View.GONE);
				// With the card gone the traffic button goes back to the bottom edge.
				((RelativeLayout.LayoutParams) activity.trafficButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				activity.trafficButton.requestLayout();
				break;
			}
			case 9:
			{
				FjParamFragment fragment = ((FjParamCallback) ((GlobalLayoutHandler) target).target).fragment;
				fragment.extParamsAnimator = null;
				break;
			}
			case 10:
			{
				// The panel goes and the views below it, slid up by its height, take its place.
				FjParamFragment fragment = ((FjParamCallback) target).fragment;
				fragment.extParamsAnimator = null;
				fragment.extParams.setVisibility(View.GONE);
				fragment.extParams.setTranslationY(0.0F);
				fragment.slidingContent.setTranslationY(0.0F);
				fragment.slidingFooter.setTranslationY(0.0F);
				fragment.updateExtParamsState(false);
				break;
			}
			case 11:
			{
				// The timetable list slid down into view: the host's form hides behind it.
				TtsSelectorFragment fragment = (TtsSelectorFragment) ((GlobalLayoutHandler) target).target;
				fragment.slideAnimator = null;
				fragment.getHostProvider().getScrollView().setVisibility(View.GONE);
				fragment.iconView.setImageResource(R.drawable.dd_arrow_up);
				break;
			}
			case 12:
			{
				// The timetable list slid up out of view.
				TtsSelectorFragment fragment = (TtsSelectorFragment) target;
				fragment.slideAnimator = null;
				fragment.listView.setVisibility(View.GONE);
				fragment.dividerView.setVisibility(View.GONE);
				fragment.iconView.setImageResource(R.drawable.dd_arrow_down);
				break;
			}
			case 13:
			{
				// The icon turns only now on the animated path (setExpanded).
				FjDetailTrip trip = (FjDetailTrip) ((GlobalLayoutHandler) target).target;
				trip.expandAnimator = null;
				trip.intermediateStopsIcon.setImageResource(R.drawable.ic_collapse_up);
				break;
			}
			default:
				break;
		}
	}
}
