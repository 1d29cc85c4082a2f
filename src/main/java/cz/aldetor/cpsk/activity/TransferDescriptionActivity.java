/*
 * Shows the short and full description of a transfer, taken from ticket state that a saved-state
 * ViewModel restores. onCreate fetches that state and, when it is missing, reports an error and
 * closes the screen. Otherwise it reveals each title and value pair only when its text is
 * non-empty. onPause writes the state back through saveTicket.
 */
package cz.aldetor.cpsk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.SavedStateViewModelFactory;
import androidx.lifecycle.ViewModelProvider;

import app.log.CommonUtils;
import app.state.LinkHintWrapper;
import app.viewmodel.TransferDescriptionViewModel;
import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.activity.base.BaseActivityWithActionBar;

public class TransferDescriptionActivity extends BaseActivityWithActionBar {
    public static final int DEFAULT_RESULT = Activity.RESULT_CANCELED;

    public TransferDescriptionViewModel viewModel;

    public LinkHintWrapper ticketState;

    @Override
    public final String getScreenName() {
        return "TransferDescription";
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.transfer_description_activity);
        setTitle(getResources().getString(R.string.transfer_description_title));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // SavedStateViewModelFactory supplies a SavedStateHandle to a ViewModel whose constructor
        // asks for one, so ticketState can be read back from saved state.
        ViewModelProvider.Factory savedStateViewModelFactory = new SavedStateViewModelFactory(this.getApplication(), this);
        viewModel = new ViewModelProvider(this, savedStateViewModelFactory).get(TransferDescriptionViewModel.class);
        ticketState = viewModel.ticketState;

        // Without a ticket there is nothing to display, so the error is reported and the activity
        // finishes before any view is touched.
        if (ticketState == null) {
            CommonUtils.reportError("TransferDescriptionActivity", "Could not restore state. ViewModel returned null.");
            finish();
            return;
        }

        TextView tvTransferDescTitle = (TextView)findViewById(R.id.tv_desc_title);
        TextView tvTransferDescValue = (TextView)findViewById(R.id.tv_desc_value);
        TextView tvTransferFullDescTitle = (TextView)findViewById(R.id.tv_full_desc_title);
        TextView tvTransferFullDescValue = (TextView)findViewById(R.id.tv_full_desc_value);

        applyPaddingInsets(findViewById(R.id.sc_root));

        // The views keep the visibility set by the layout unless the text is present, so an empty
        // desc leaves its title and value untouched.
        if (!ticketState.transfer.getDesc().isEmpty()) {
            tvTransferDescTitle.setVisibility(View.VISIBLE);
            tvTransferDescValue.setVisibility(View.VISIBLE);
            tvTransferDescValue.setText(ticketState.transfer.getDesc());
        }

        if (!ticketState.transfer.getFullDesc().isEmpty()) {
            tvTransferFullDescTitle.setVisibility(View.VISIBLE);
            tvTransferFullDescValue.setVisibility(View.VISIBLE);
            tvTransferFullDescValue.setText(ticketState.transfer.getFullDesc());
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        // Save the state back to the view model.
        if (viewModel != null && ticketState != null) {
            viewModel.saveTicket(ticketState);
        }
    }
}
