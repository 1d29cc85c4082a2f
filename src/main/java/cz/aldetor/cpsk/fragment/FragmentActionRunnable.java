/*
 * Runs deferred or repeating actions for several fragments, casting target to the type the index
 * requires; a mismatched pair fails with ClassCastException. Index 5, and any unknown index, logs
 * the timetable-selector screen once resumed. Indexes 0 and 2 re-run every saved search, 1
 * refreshes departures, and 3 polls ticket history; each of these re-posts a runnable stored on
 * the fragment, forming a refresh loop. Index 4 empties and re-lays out the ticket-history list,
 * then posts a follow-up step.
 */
package cz.aldetor.cpsk.fragment;

import cz.aldetor.cpsk.db.FdParamsDb;
import cz.aldetor.cpsk.db.FjParamsDb;
import app.log.TimeConstants;

import java.util.ArrayList;

/**
 * Runs one of several fragment actions, selected by index.
 */
public final class FragmentActionRunnable implements Runnable {
	public final int action;

	public final Object target;

	public FragmentActionRunnable(Object target, int action) {
		this.action = action;
		this.target = target;
	}

	@Override
	public final void run() {
		int action = this.action;
		switch (action) {
		// default shares the case 5 block, so an unknown index treats target as
		// TtsSelectorFragment.
		default:
		case 5: {
			TtsSelectorFragment fragment = (TtsSelectorFragment) target;
			if (!fragment.resumed) {
				// A fresh copy is queued through runOnResume, which runs it on the next onResume.
				fragment.runOnResume(new FragmentActionRunnable(fragment, 5));
			} else {
				fragment.controller.analyticsTracker.logScreenView(fragment.getActivity(), "TimetableSelect");
			}
			break;
		}
		case 1: {
			FdResultFragment fragment = (FdResultFragment) target;
			fragment.updateDepartures(fragment.result.getParam());
			fragment.handler.postDelayed(
					fragment.refreshRunnable,
					fragment.appComponent.getSettings().getRefreshInterval());
			break;
		}
		case 0: {
			FdParamFragment fragment = (FdParamFragment) target;
			int i = 0;
			while (i < fragment.favoritesAdapter.items.size()) {
				FdParamsDb.FdParam favorite = (FdParamsDb.FdParam) fragment.favoritesAdapter.items.get(i);
				fragment.searchFavorite(favorite);
				i++;
			}
			// Shorten the first delay by the time elapsed since the last refresh
			long smartDelay = System.currentTimeMillis() - fragment.session.zoneOverride.getMillis();
			fragment.handler.postDelayed(
					fragment.refreshTask, fragment.session.getSettings().getRefreshInterval()
							- (!fragment.session.zoneOverride.equals(TimeConstants.EPOCH)
									&& smartDelay < fragment.session.getSettings().getRefreshInterval()
									? smartDelay : 0L));
			break;
		}
		case 2: {
			FjParamFragment fragment = (FjParamFragment) target;
			for (int i = 0; i < fragment.listAdapter.items.size(); i++) {
				FjParamsDb.FjParam fjParam = (FjParamsDb.FjParam) fragment.listAdapter.items.get(i);
				fragment.runSavedSearch(fjParam);
			}
			// Shorten the first delay by the time elapsed since the last refresh
			long smartDelay = System.currentTimeMillis() - fragment.appContext.currentZone.getMillis();
			fragment.refreshHandler.postDelayed(
					fragment.pendingRunnable, fragment.appContext.getSettings().getRefreshInterval()
							- (!fragment.appContext.currentZone.equals(TimeConstants.EPOCH)
									&& smartDelay < fragment.appContext.getSettings().getRefreshInterval()
									? smartDelay : 0L));
			break;
		}
		case 3: {
			TicketHistoryFragment fragment = (TicketHistoryFragment) target;
			// The first run after hasPendingUpdate was false only arms the flag; each later run
			// calls requestAuxDescriptions. The flag is set to true on every run.
			if (fragment.hasPendingUpdate) {
				fragment.requestAuxDescriptions();
			}
			fragment.hasPendingUpdate = true;
			fragment.handler.postDelayed(
					fragment.refreshRunnable,
					fragment.appState.getSettings().getRefreshInterval());
			break;
		}
		case 4: {
			TicketHistoryPaddingRunnable param = (TicketHistoryPaddingRunnable) target;
			TicketHistoryFragment fragment = param.fragment;
			fragment.listView.requestLayout();
			// The copy survives the clear and is handed to the FragmentActionRunnable2 posted
			// below, which runs on a later message of the list's queue, after this relayout was
			// requested.
			ArrayList saved = new ArrayList<>(fragment.adapter.items);
			fragment.adapter.clear();
			fragment.adapter.notifyDataSetChanged();
			fragment.listView.post(new FragmentActionRunnable2(
					3, param, saved));
		}
		}
	}

}
