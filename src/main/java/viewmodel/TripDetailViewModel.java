package viewmodel;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import serialization.LinkHintSerializer;

/**
 * Holds the train detail's state across the fragment's recreation: the state handed on under the
 * "state_id" argument, and the state the fragment saves back when it is hidden.
 */
public class TripDetailViewModel extends ViewModel
{
	private final SavedStateHandle handle;
	public Object savedState;

	public TripDetailViewModel(SavedStateHandle handle)
	{
		this.handle = handle;
		savedState = LinkHintSerializer.restore(handle.<String>get("state_id"));
	}

	public void saveState(Object state)
	{
		savedState = state;
		handle.set("state_id", LinkHintSerializer.serialize(state));
	}
}
