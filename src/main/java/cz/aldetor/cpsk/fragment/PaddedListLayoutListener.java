/*
 * After every global layout, copies a PaddedListView's added left padding into the activity's hint
 * offset. While the hint arrow is shown, it also re-applies the hint padding.
 */
package cz.aldetor.cpsk.fragment;

import android.view.ViewTreeObserver;

import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.lib.view.OnPaddingChangedListener;
import cz.aldetor.cpsk.lib.view.PaddedListView;

/**
 * Listener that updates the hint placement of the activity after layout.
 */
public final class PaddedListLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Observed list.
	 */
	public final PaddedListView listView;

	/**
	 * Activity whose hint is updated.
	 */
	public final BaseActivityWithActionBar fragment;

	public PaddedListLayoutListener(BaseActivityWithActionBar fragment,
									PaddedListView listView) {
		this.listView = listView;
		this.fragment = fragment;
	}

	@Override
	public final void onGlobalLayout() {
		PaddedListView listView = this.listView;
		listView.getPaddingLeft();
		listView.getPaddingTop();
		listView.getPaddingRight();
		listView.getPaddingBottom();
		OnPaddingChangedListener callback = listView.paddingChangedListener;
		// The registered padding listener is cast to PaddedListCallback, so any other listener
		// type on the list throws ClassCastException here.
		if (callback != null) {
			((PaddedListCallback) callback).updatePadding();
		}
		fragment.setHintOffset(listView.getAddedPaddingLeft());
		// Force new layout of hint
		if (fragment.hintArrowVisible && fragment.hintLayout != null &&
				fragment.hintArrow != null) {
			// Hint padding needs hintLayout and hintArrow to be non-null. The value passed is -1
			// for an upward arrow, otherwise the current measured height of hintLayout.
			int hintHeight =  fragment.hintArrowUp ? -1 :
					fragment.hintLayout.getHeight();
			fragment.updateHintPadding(hintHeight);
		}
	}

}
