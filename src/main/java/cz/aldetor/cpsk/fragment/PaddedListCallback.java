/*
 * Forwards the left padding added to a PaddedListView into the activity's hint offset when the
 * list reports a padding change.
 */
package cz.aldetor.cpsk.fragment;

import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;
import cz.aldetor.cpsk.lib.view.OnPaddingChangedListener;
import cz.aldetor.cpsk.lib.view.PaddedListView;

/**
 * Updates the hint offset of the activity when the list padding changes.
 */
public final class PaddedListCallback implements OnPaddingChangedListener {

	public final BaseActivityWithActionBar fragment;

	public final PaddedListView listView;

	public PaddedListCallback(BaseActivityWithActionBar fragment,
			PaddedListView listView) {
		this.fragment = fragment;
		this.listView = listView;
	}

	/**
	 * PaddedListLayoutListener calls this after each global layout when this object is the list's
	 * padding listener.
	 */
	public final void updatePadding() {
		fragment.setHintOffset(listView.getAddedPaddingLeft());
	}

}
