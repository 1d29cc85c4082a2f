/*
 * Handles the VehicleClassDialog buttons. Action 0 applies the checked vehicle class: when it
 * differs from the current one, pending basket tasks are cancelled, the refresh spinner is shown,
 * payment is disabled and the "TASK_SET_TRAIN_PLACES" task is started through
 * TicketSummaryActivity. Any other action only dismisses.
 */
package cz.aldetor.cpsk.dialog;

import android.view.View;

import cz.aldetor.cpsk.activity.TicketSummaryActivity;
import cz.aldetor.cpsk.esws.EswsBasket;
import cz.aldetor.cpsk.esws.EswsBasket.BasketOffersPartsInfoClass;
import cz.aldetor.cpsk.esws.EswsBasket.EswsSetTrainPlacesParam;

public final class TrainPlacesClickListener implements View.OnClickListener {

	public final int action;
	public final VehicleClassDialog dialog;

	public TrainPlacesClickListener(VehicleClassDialog dialog, int action) {
		this.action = action;
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View view) {
		switch (action) {
			case 0: {
				// With no radio button checked there is nothing to apply.
				if (dialog.root.getCheckedRadioButtonId() == View.NO_ID) {
					dialog.dismiss();
					break;
				}
				// The checked radio button's id is used as an index into partsInfoClasses, so
				// those ids must equal list positions.
				EswsBasket.BasketOffersPartsInfoClass cl = (EswsBasket.BasketOffersPartsInfoClass) dialog.partsInfoClasses.get(dialog.root.getCheckedRadioButtonId());
				// If the selected class is the current one, no request is sent.
				if (!cl.getId().equals(dialog.selectedClassId)) {
					TicketSummaryActivity ta = (TicketSummaryActivity) dialog.getActivity();
					ta.cancelBasketTasks();
					ta.swipeRefresh.setRefreshing(true);
					EswsBasket.EswsSetTrainPlacesParam param = new EswsBasket.EswsSetTrainPlacesParam(
							ta.activityParam.getBasketId(), ta.activityParam.getOffer().getPriceHandle(), dialog.connectionTrain, dialog.directionType == 2,
							cl.getId(), dialog.vehicleNum, null, null, -1);

					ta.setPaymentEnabled(false);

					// Because payment is disabled and basket tasks are cancelled before this task
					// starts, it runs alone on the basket.
					ta.getTaskFragment().executeTask("TASK_SET_TRAIN_PLACES", param, null, true, null);
				}

				dialog.dismiss();
				break;
			}
			default: {
				dialog.dismiss();
				break;
			}
		}
	}
}
