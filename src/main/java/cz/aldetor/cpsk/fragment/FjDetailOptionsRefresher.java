package cz.aldetor.cpsk.fragment;

import app.favorites.SettingsChangeReceiver;

/**
 * Rebuilds the options menu of {@link FjDetailFragment} when notified.
 */
public final class FjDetailOptionsRefresher extends SettingsChangeReceiver {

	public final FjDetailFragment fragment;

	public FjDetailOptionsRefresher(FjDetailFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onAction() {
		// This only invalidates the menu; it is rebuilt on the activity's next menu pass.
		fragment.baseActivity.supportInvalidateOptionsMenu();
	}
}
