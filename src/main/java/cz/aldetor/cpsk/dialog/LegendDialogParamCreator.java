/*
 * Rebuilds LegendDialog.LegendDialogParam objects from a ParcelReader and creates typed arrays of
 * them of the requested size.
 */
package cz.aldetor.cpsk.dialog;

import app.container.ApiCreator;
import app.container.ParcelReader;

public final class LegendDialogParamCreator extends ApiCreator {

	@Override
	public final Object read(ParcelReader p) {
		return new LegendDialog.LegendDialogParam(p);
	}

	@Override
	public final Object[] newArray(int count) {
		return new LegendDialog.LegendDialogParam[count];
	}
}
