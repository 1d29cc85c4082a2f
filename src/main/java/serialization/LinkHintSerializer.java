package serialization;

import java.util.HashMap;
import java.util.UUID;

/**
 * Hands a screen's state to the screen it opens: serialize keeps the state object under a new id,
 * which travels as the "state_id" extra or argument, and the opened screen's view model reads it
 * back with restore.
 */
public final class LinkHintSerializer
{
	private static final HashMap<String, Object> states = new HashMap<>();

	private LinkHintSerializer()
	{
	}

	public static synchronized String serialize(Object state)
	{
		final String id = UUID.randomUUID().toString();
		states.put(id, state);
		return id;
	}

	public static synchronized Object restore(String id)
	{
		return id == null ? null : states.get(id);
	}
}
