package viewmodel;

import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import serialization.LinkHintSerializer;

/**
 * Holds the journey map's state across the activity's recreation: the state handed on under the
 * "state_id" extra, and the state the activity saves back when it pauses.
 */
public class JourneyViewModel extends ViewModel
{
	private final SavedStateHandle handle;
	public Object state;

	public JourneyViewModel(SavedStateHandle handle)
	{
		this.handle = handle;
		state = LinkHintSerializer.restore(handle.<String>get("state_id"));
	}

	public void saveState(Object state)
	{
		this.state = state;
		handle.set("state_id", LinkHintSerializer.serialize(state));
	}
}
