/*
 * Asks the user to confirm clearing one of five data sets, selected by a request code: 0 clears
 * journey favourites, 1 journey history, 2 watched journeys, 3 departure favourites and 4
 * departure history. build picks the question and button labels from that code. The positive
 * button goes through ClearDialogClickListener to performClear, which clears the data through
 * MainActivity's container, logs an analytics action when the matching parameter fragment is on
 * screen, and for codes 0, 1, 3 and 4 also calls deletePrefs.
 */
package cz.aldetor.cpsk.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.circlegate.roboto.RobotoTextView;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.MainActivity;
import cz.aldetor.cpsk.common.CustomApplication;
import cz.aldetor.cpsk.fragment.FdParamFragment;
import cz.aldetor.cpsk.fragment.FjParamFragment;

public class ClearDataDialog extends eu.inmite.android.lib.dialogs.b {

	/**
	 * Works only when the positive listener is present and is a MainActivity. With a null listener
	 * nothing is cleared and the dialog is just dismissed.
	 */
	public static void performClear(ClearDataDialog dialog) {
		eu.inmite.android.lib.dialogs.c_2 callback = dialog.getPositiveButtonDialogListeners();

		if (callback != null) {
			MainActivity mainActivity = (MainActivity) callback;
			// A code outside 0 to 4 matches no case, so nothing is cleared.
			switch (dialog.mRequestCode) {
				case 0:
					// Codes 0 and 1 clear through the sync manager and code 2 through the journey
					// store, while codes 3 and 4 use the database helper.
					mainActivity.appContainer.getSyncManager().clearFavorites();

					Fragment curentFragment = mainActivity.currentFragment;
					// Analytics is logged only when the current fragment is the journey parameter
					// fragment. Its event category is used as both the first and second arguments.
					if (curentFragment != null && curentFragment instanceof FjParamFragment) {
						mainActivity.appContainer.analyticsTracker.logAction(((FjParamFragment) curentFragment).getEventCategory(),
								((FjParamFragment) mainActivity.currentFragment).getEventCategory(), "OnTap:Action", "ClearFavourites");
					}
					mainActivity.deletePrefs(34);
					break;
				case 1:
					mainActivity.appContainer.getSyncManager().clearHistory();

					curentFragment = mainActivity.currentFragment;
					if (curentFragment != null && curentFragment instanceof FjParamFragment) {
						mainActivity.appContainer.analyticsTracker.logAction(((FjParamFragment) curentFragment).getEventCategory(),
								((FjParamFragment) mainActivity.currentFragment).getEventCategory(), "OnTap:Action", "ClearHistory");
					}
					mainActivity.deletePrefs(36);
					break;
				case 2:
					mainActivity.appContainer.getJourneyStore().clear();

					curentFragment = mainActivity.currentFragment;
					if (curentFragment != null && curentFragment instanceof FjParamFragment) {
						mainActivity.appContainer.analyticsTracker.logAction(((FjParamFragment) curentFragment).getEventCategory(),
								((FjParamFragment) mainActivity.currentFragment).getEventCategory(), "OnTap:Action", "ClearAllWatchedJourneys");
					}
					// Watched journeys have no matching deletePrefs call.
					break;
				case 3:
					mainActivity.appContainer.getDbHelper().clearFavorites();

					curentFragment = mainActivity.currentFragment;
					// For departures the fragment type checked is FdParamFragment, and the
					// category is the fixed string "Departures".
					if (curentFragment != null && curentFragment instanceof FdParamFragment) {
						mainActivity.appContainer.analyticsTracker.logAction("Departures", "Departures", "OnTap:Action", "ClearFavourites");
					}
					mainActivity.deletePrefs(66);
					break;
				case 4:
					mainActivity.appContainer.getDbHelper().clearHistory();

					curentFragment = mainActivity.currentFragment;
					if (curentFragment != null && curentFragment instanceof FdParamFragment) {
						mainActivity.appContainer.analyticsTracker.logAction("Departures", "Departures", "OnTap:Action", "ClearHistory");
					}
					mainActivity.deletePrefs(68);
					break;
			}
		}

		// Dismissal happens on every path, whether or not anything was cleared.
		dialog.dismiss();
	}

	/**
	 * The action goes straight into mRequestCode, and the arguments bundle stays empty.
	 */
	public static ClearDataDialog newInstance(int action) {
		Bundle args = new Bundle();

		ClearDataDialog d = new ClearDataDialog();
		d.setArguments(args);
		d.mRequestCode = action;
		d.setCancelable(false);
		return d;
	}

	@Override
	public final eu.inmite.android.lib.dialogs.a_2 build(eu.inmite.android.lib.dialogs.a_2 builder, Bundle savedInstanceState) {
		builder.c(R.string.alert);

		builder.t = CustomApplication.getTextPrimaryColor();
		builder.r = CustomApplication.getDialogBackgroundColor();
		builder.s = CustomApplication.getDialogButtonColor();

		LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
		View contentView = layoutInflater.inflate(R.layout.clear_fav_or_hist_dialog, null, false);

		// An unknown request code leaves the text empty.
		String text = "";

		RobotoTextView textView = (RobotoTextView) contentView.findViewById(R.id.tv_text);
		switch (mRequestCode) {
			case 0:
				text = getString(R.string.fj_param_clear_fav_question);
				break;
			case 1:
				text = getString(R.string.fj_param_clear_hist_question);
				break;
			case 2:
				text = getString(R.string.fj_param_remove_all_watched_journeys_question);
				break;
			case 3:
				text = getString(R.string.fd_param_clear_fav_question);
				break;
			case 4:
				text = getString(R.string.fd_param_clear_hist_question);
				break;
		}

		textView.setText(text);

		builder.d(contentView);
		// The negative button uses action 0, which only dismisses. The positive button uses action
		// 1, which clears.
		builder.a(R.string.close, new ClearDialogClickListener(this, 0));
		// Code 2 labels the positive button with R.string.off, and every other code uses
		// R.string.clear.
		builder.b((mRequestCode == 2) ? R.string.off : R.string.clear, new ClearDialogClickListener(this, 1));

		return builder;
	}

}
