/*
 * Reads a train's traffic restrictions from JSON and saves and restores them through the app's
 * data writer and reader, or writes them back to JSON. parseRestrictions builds a CrwsException or
 * a CrwsExclusion for each entry, chosen by its isException flag. All fields live in
 * CrwsRestriction; the subclasses differ only in isException, which also picks the bar colour.
 * Saved data starts with that flag, so CREATOR can pick the subclass before the rest is read in
 * the order save writes it.
 */
package cz.aldetor.cpsk.crws;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Traffic restrictions on a train or a journey: exceptions (the train does not run on a part of
 * its route) and exclusions (it runs changed), each over a stretch of the route.
 */
public class CrwsRestrictions
{
	/**
	 * An entry without isException counts as an exclusion, because optBoolean falls back to false.
	 */
	public static ImmutableList<CrwsRestriction> parseRestrictions(JSONObject json) throws JSONException
	{
		final ImmutableList.Builder<CrwsRestriction> b = ImmutableList.builder();
		final JSONArray arr = JsonUtils.optJSONArrayNotNull(json, "restrictions");
		for (int i = 0; i < arr.length(); i++) {
			final JSONObject r = arr.getJSONObject(i);
			b.add(r.optBoolean("isException") ? new CrwsException(r) : new CrwsExclusion(r));
		}
		return b.build();
	}

	/**
	 * What the trip detail shows of a restriction.
	 */
	public interface TrafficRestriction
	{
		boolean isException();

		int getStartIndex();

		int getEndIndex();

		String createDetailUrlIfCan(Object context);

		String createTextHtml(Object context);
	}

	public static abstract class CrwsRestriction extends ApiBase.ApiModel implements TrafficRestriction
	{
		public static final ApiBase.ApiCreator<CrwsRestriction> CREATOR = new ApiBase.ApiCreator<CrwsRestriction>()
		{
			@Override
			public CrwsRestriction create(ApiDataIO.ApiDataReader reader)
			{
				// The kind flag is consumed here, so kindRead=true stops the constructor from
				// reading it again; reading it twice would shift every later field by one value.
				return reader.readBoolean() ? new CrwsException(reader, true) : new CrwsExclusion(reader, true);
			}

			@Override
			public CrwsRestriction[] newArray(int size)
			{
				return new CrwsRestriction[size];
			}
		};

		private final int id;
		private final String section;
		private final String text;
		private final String url;
		private final int startIndex;
		private final int endIndex;
		private final boolean fromJmk;
		/**
		 * The colour of the bar over the restricted stretch: red for an exception, orange else.
		 */
		public final int topColor;

		/**
		 * Missing keys give 0, false or the string optStringNotNull returns. The keys match those
		 * createJSON writes, so its output parses back to the same values.
		 */
		CrwsRestriction(JSONObject json)
		{
			id = json.optInt("id");
			section = JsonUtils.optStringNotNull(json, "section");
			text = JsonUtils.optStringNotNull(json, "text");
			url = JsonUtils.optStringNotNull(json, "url");
			startIndex = json.optInt("startIndex");
			endIndex = json.optInt("endIndex");
			fromJmk = json.optBoolean("fromJmk");
			// isException() is a virtual call made from the base constructor, before any subclass
			// field is set. It works because both subclasses return a constant, so an override
			// must not depend on its own fields.
			topColor = isException() ? 0xFFD32F2F : 0xFFF57C00;
		}

		/**
		 * kindRead is false when the caller has not yet consumed the leading flag. The fields
		 * follow in exactly the order save writes them, so changing one side means changing the
		 * other.
		 */
		CrwsRestriction(ApiDataIO.ApiDataReader reader, boolean kindRead)
		{
			if (!kindRead) {
				reader.readBoolean();
			}
			id = reader.readInt();
			section = reader.readString();
			text = reader.readString();
			url = reader.readString();
			startIndex = reader.readInt();
			endIndex = reader.readInt();
			fromJmk = reader.readBoolean();
			topColor = isException() ? 0xFFD32F2F : 0xFFF57C00;
		}

		/**
		 * A leading kind flag tells the CREATOR which class to build; the reading constructors
		 * skip it when it was not read yet.
		 */
		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(isException());
			writer.write(id);
			writer.write(section);
			writer.write(text);
			writer.write(url);
			writer.write(startIndex);
			writer.write(endIndex);
			writer.write(fromJmk);
		}

		public int getId()
		{
			return id;
		}

		public String getSection()
		{
			return section;
		}

		/**
		 * Uses the section argument, not the stored field. The context must be a BaseTaskHost, or
		 * the cast throws ClassCastException.
		 */
		public String getPrefixedSection(Object context, String section)
		{
			return ((app.container.BaseTaskHost) context).context.getString(isException() ? cz.aldetor.cpsk.R.string.train_exception : cz.aldetor.cpsk.R.string.train_exclusion) + ": " + section;
		}

		public String getText()
		{
			return text;
		}

		@Override
		public int getStartIndex()
		{
			return startIndex;
		}

		@Override
		public int getEndIndex()
		{
			return endIndex;
		}

		public boolean isFromJmk()
		{
			return fromJmk;
		}

		public JSONObject createJSON() throws JSONException
		{
			final JSONObject json = new JSONObject();
			json.put("isException", isException());
			json.put("id", id);
			json.put("section", section);
			json.put("text", text);
			json.put("url", url);
			json.put("startIndex", startIndex);
			json.put("endIndex", endIndex);
			json.put("fromJmk", fromJmk);
			return json;
		}

		/**
		 * The page with the restriction's details, or null when it has none.
		 */
		@Override
		public String createDetailUrlIfCan(Object context)
		{
			// An empty url means there is no detail page; for example, "" gives null, so callers
			// need only a null check.
			return url.length() == 0 ? null : url;
		}

		@Override
		public String createTextHtml(Object context)
		{
			return "<b>" + section + "</b><br/>" + text;
		}
	}

	public static class CrwsException extends CrwsRestriction
	{
		public CrwsException(JSONObject json)
		{
			super(json);
		}

		public CrwsException(ApiDataIO.ApiDataReader reader)
		{
			super(reader, false);
		}

		/**
		 * Used by CREATOR, which has already read the kind flag; the public reader constructor
		 * passes false so the flag is skipped here instead.
		 */
		CrwsException(ApiDataIO.ApiDataReader reader, boolean kindRead)
		{
			super(reader, kindRead);
		}

		@Override
		public boolean isException()
		{
			// Gives the red bar colour and the true kind flag that save writes first and CREATOR
			// uses to rebuild this class.
			return true;
		}
	}

	public static class CrwsExclusion extends CrwsRestriction
	{
		public CrwsExclusion(JSONObject json)
		{
			super(json);
		}

		public CrwsExclusion(ApiDataIO.ApiDataReader reader)
		{
			super(reader, false);
		}

		CrwsExclusion(ApiDataIO.ApiDataReader reader, boolean kindRead)
		{
			super(reader, kindRead);
		}

		@Override
		public boolean isException()
		{
			// Gives the orange bar colour and the false kind flag that CREATOR maps back to this
			// class.
			return false;
		}
	}
}
