package cz.aldetor.cpsk.fragment;

import app.favorites.RefreshReceiver;

/**
 * Rebuilds the options menu of {@link FjDetailFragment} on refresh.
 */
public final class FjDetailOptionsInvalidator extends RefreshReceiver {

	public final FjDetailFragment fragment;

	public FjDetailOptionsInvalidator(FjDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onRefresh() {
		// This only invalidates the menu; it is rebuilt on the activity's next menu pass.
		fragment.baseActivity.supportInvalidateOptionsMenu();
	}
}
