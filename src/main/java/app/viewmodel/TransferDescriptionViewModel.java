package app.viewmodel;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import app.state.LinkHintWrapper;
import serialization.LinkHintSerializer;

/**
 * Holds the transfer that the transfer description shows, handed on under the "state_id" extra.
 */
public class TransferDescriptionViewModel extends ViewModel
{
	private final SavedStateHandle handle;
	public LinkHintWrapper ticketState;

	public TransferDescriptionViewModel(SavedStateHandle handle)
	{
		this.handle = handle;
		ticketState = (LinkHintWrapper) LinkHintSerializer.restore(handle.<String>get("state_id"));
	}

	public void saveTicket(LinkHintWrapper state)
	{
		ticketState = state;
		handle.set("state_id", LinkHintSerializer.serialize(state));
	}
}
