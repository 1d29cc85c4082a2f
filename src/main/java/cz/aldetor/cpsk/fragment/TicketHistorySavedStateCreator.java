/*
 * Rebuilds TicketHistoryFragment.SavedState objects from a ParcelReader and allocates typed arrays
 * of them, acting as the creator for that state.
 */
package cz.aldetor.cpsk.fragment;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class TicketHistorySavedStateCreator
		extends
			ApiCreator {
	@Override
	public final Object read(ParcelReader reader) {
		return new TicketHistoryFragment.SavedState(reader);
	}

	@Override
	public final Object[] newArray(int size) {
		return new TicketHistoryFragment.SavedState[size];
	}
}
