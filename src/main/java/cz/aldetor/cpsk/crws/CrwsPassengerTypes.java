/*
 * Handles the timetable service's passenger type list request and its response. A param holding a
 * timetable combination id builds the request path and turns the JSON reply into a result; the
 * result parses the reply into an info object holding the passenger types and reductions. Each
 * model can also be written to an ApiDataIO stream and rebuilt from it through its CREATOR. The
 * field order in every reader constructor must match the order in its save method.
 */
package cz.aldetor.cpsk.crws;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.utils.JsonUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The passenger types (adult, child, ...) and reductions (discount cards) the timetable's
 * carriers price journeys for.
 */
public class CrwsPassengerTypes
{

	/**
	 * A passenger type and the reduction it has by default.
	 */
	public static class CrwsPassengerTypesInfo extends ApiBase.ApiModel
	{
		/**
		 * Rebuilds an instance from a stream; CrwsGetPassengerTypeListInfo passes it to
		 * readImmutableList to read its list of passenger types back.
		 */
		public static final ApiBase.ApiCreator<CrwsPassengerTypesInfo> CREATOR = new ApiBase.ApiCreator<CrwsPassengerTypesInfo>()
		{
			@Override
			public CrwsPassengerTypesInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsPassengerTypesInfo(reader);
			}

			@Override
			public CrwsPassengerTypesInfo[] newArray(int size)
			{
				return new CrwsPassengerTypesInfo[size];
			}
		};

		private final int passengerId;
		private final String description;
		private final int reductionId;
		private final int flags;

		/**
		 * optInt yields 0 for a missing or non-numeric key, so an absent id or flags reads as 0
		 * rather than failing.
		 */
		public CrwsPassengerTypesInfo(JSONObject json) throws JSONException
		{
			passengerId = json.optInt("passengerId");
			description = JsonUtils.optStringNotNull(json, "description");
			reductionId = json.optInt("reductionId");
			flags = json.optInt("flags");
		}

		/**
		 * Reads passengerId, description, reductionId and flags in the order save writes them;
		 * reordering one side alone shifts every later field.
		 */
		public CrwsPassengerTypesInfo(ApiDataIO.ApiDataReader reader)
		{
			passengerId = reader.readInt();
			description = reader.readString();
			reductionId = reader.readInt();
			flags = reader.readInt();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(passengerId);
			writer.write(description);
			writer.write(reductionId);
			// The field is named explicitly because the flags parameter of save shadows it;
			// writing the parameter would store the writer's flags instead of the stored value.
			writer.write(this.flags);
		}

		public int getPassengerId()
		{
			return passengerId;
		}

		public String getDescription()
		{
			return description;
		}

		public int getReductionId()
		{
			return reductionId;
		}

		public int getFlags()
		{
			return flags;
		}
	}

	/**
	 * A reduction (discount card).
	 */
	public static class CrwsReductionsInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsReductionsInfo> CREATOR = new ApiBase.ApiCreator<CrwsReductionsInfo>()
		{
			@Override
			public CrwsReductionsInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsReductionsInfo(reader);
			}

			@Override
			public CrwsReductionsInfo[] newArray(int size)
			{
				return new CrwsReductionsInfo[size];
			}
		};

		private final int reductionId;
		private final String description;
		private final int flags;

		/**
		 * As with passenger types, optInt turns a missing reductionId or flags into 0.
		 */
		public CrwsReductionsInfo(JSONObject json) throws JSONException
		{
			reductionId = json.optInt("reductionId");
			description = JsonUtils.optStringNotNull(json, "description");
			flags = json.optInt("flags");
		}

		/**
		 * Field order must stay reductionId, description, flags to match save below.
		 */
		public CrwsReductionsInfo(ApiDataIO.ApiDataReader reader)
		{
			reductionId = reader.readInt();
			description = reader.readString();
			flags = reader.readInt();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(reductionId);
			writer.write(description);
			writer.write(this.flags);
		}

		public int getReductionId()
		{
			return reductionId;
		}

		public String getDescription()
		{
			return description;
		}

		public int getFlags()
		{
			return flags;
		}
	}

	/**
	 * All passenger types and reductions, the default type and how many passengers one ticket
	 * may hold. The app ships the same JSON for its first start (inits/passenger_types.*.json).
	 */
	public static class CrwsGetPassengerTypeListInfo extends ApiBase.ApiModel
	{
		public static final ApiBase.ApiCreator<CrwsGetPassengerTypeListInfo> CREATOR = new ApiBase.ApiCreator<CrwsGetPassengerTypeListInfo>()
		{
			@Override
			public CrwsGetPassengerTypeListInfo create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetPassengerTypeListInfo(reader);
			}

			@Override
			public CrwsGetPassengerTypeListInfo[] newArray(int size)
			{
				return new CrwsGetPassengerTypeListInfo[size];
			}
		};

		private final ImmutableList<CrwsPassengerTypesInfo> passengerTypes;
		private final ImmutableList<CrwsReductionsInfo> reductions;
		private final int defaultPassengerId;
		private final int maxPassengers;

		/**
		 * Both lists go through CrwsConnections.parseList, with each element built by the JSON
		 * constructor given as a constructor reference; defaultPassengerId and maxPassengers
		 * become 0 when absent.
		 */
		public CrwsGetPassengerTypeListInfo(JSONObject json) throws JSONException
		{
			passengerTypes = CrwsConnections.parseList(json, "passengerTypes", CrwsPassengerTypesInfo::new);
			reductions = CrwsConnections.parseList(json, "reductions", CrwsReductionsInfo::new);
			defaultPassengerId = json.optInt("defaultPassengerId");
			maxPassengers = json.optInt("maxPassengers");
		}

		/**
		 * The two lists are read before the two ints, mirroring the write order in save.
		 */
		public CrwsGetPassengerTypeListInfo(ApiDataIO.ApiDataReader reader)
		{
			passengerTypes = reader.readImmutableList(CrwsPassengerTypesInfo.CREATOR);
			reductions = reader.readImmutableList(CrwsReductionsInfo.CREATOR);
			defaultPassengerId = reader.readInt();
			maxPassengers = reader.readInt();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			// The flags are passed on with each list so the nested saves of its elements receive
			// them.
			writer.write(passengerTypes, flags);
			writer.write(reductions, flags);
			writer.write(defaultPassengerId);
			writer.write(maxPassengers);
		}

		public ImmutableList<CrwsPassengerTypesInfo> getPassengerTypes()
		{
			return passengerTypes;
		}

		public ImmutableList<CrwsReductionsInfo> getReductions()
		{
			return reductions;
		}

		public int getDefaultPassengerId()
		{
			return defaultPassengerId;
		}

		public int getMaxPassengers()
		{
			return maxPassengers;
		}
	}

	/**
	 * The passenger types of a timetable. The path is combId/passengerTypes.
	 */
	public static class CrwsGetPassengerTypeListParam extends CrwsBase.CrwsRequest
	{
		public static final ApiBase.ApiCreator<CrwsGetPassengerTypeListParam> CREATOR = new ApiBase.ApiCreator<CrwsGetPassengerTypeListParam>()
		{
			@Override
			public CrwsGetPassengerTypeListParam create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetPassengerTypeListParam(reader);
			}

			@Override
			public CrwsGetPassengerTypeListParam[] newArray(int size)
			{
				return new CrwsGetPassengerTypeListParam[size];
			}
		};

		/**
		 * Becomes the first path segment of the request.
		 */
		private final String combId;

		public CrwsGetPassengerTypeListParam(String combId)
		{
			this.combId = combId;
		}

		public CrwsGetPassengerTypeListParam(ApiDataIO.ApiDataReader reader)
		{
			combId = reader.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			writer.write(combId);
		}

		public String getCombId()
		{
			return combId;
		}

		/**
		 * Two params are equal only when their combId values match, and two null ids count as
		 * equal; hashCode below uses the same field so equal params hash alike.
		 */
		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (!(obj instanceof CrwsGetPassengerTypeListParam)) return false;
			final CrwsGetPassengerTypeListParam o = (CrwsGetPassengerTypeListParam) obj;
			return (combId == null ? o.combId == null : combId.equals(o.combId));
		}

		@Override
		public int hashCode()
		{
			// A null combId gives 31 * 17 + 0 = 527, the same for every null-id param.
			int h = 17;
			h = 31 * h + (combId == null ? 0 : combId.hashCode());
			return h;
		}

		/**
		 * For a combId of "ABC" the segments become "ABC", "passengerTypes", giving the path
		 * ABC/passengerTypes.
		 */
		@Override
		protected void addPathSegments(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, List<String> segments)
		{
			segments.add(combId);
			segments.add("passengerTypes");
		}

		/**
		 * The request carries no query parameters; the path alone selects the data.
		 */
		@Override
		protected void addQueryParams(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, Map<String, String> queryParams)
		{

		}

		/**
		 * The result constructor decides from the JSON whether the reply is valid, and only then
		 * parses the info.
		 */
		@Override
		protected CrwsGetPassengerTypeListResult createResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, JSONObject json) throws JSONException
		{
			return new CrwsGetPassengerTypeListResult(this, json);
		}

		@Override
		public CrwsGetPassengerTypeListResult createErrorResult(CrwsBase.CrwsContext context, TaskRequest.TaskRequestContext requestContext, TaskErrors.TaskError error)
		{
			return new CrwsGetPassengerTypeListResult(this, error, null);
		}
	}

	/**
	 * The passenger types and reductions.
	 */
	public static class CrwsGetPassengerTypeListResult extends CrwsBase.CrwsResult<CrwsGetPassengerTypeListParam>
	{
		public static final ApiBase.ApiCreator<CrwsGetPassengerTypeListResult> CREATOR = new ApiBase.ApiCreator<CrwsGetPassengerTypeListResult>()
		{
			@Override
			public CrwsGetPassengerTypeListResult create(ApiDataIO.ApiDataReader reader)
			{
				return new CrwsGetPassengerTypeListResult(reader);
			}

			@Override
			public CrwsGetPassengerTypeListResult[] newArray(int size)
			{
				return new CrwsGetPassengerTypeListResult[size];
			}
		};

		private final CrwsGetPassengerTypeListInfo info;

		public CrwsGetPassengerTypeListResult(CrwsGetPassengerTypeListParam param, TaskErrors.TaskError error, CrwsGetPassengerTypeListInfo info)
		{
			super(param, error);
			this.info = info;
		}

		/**
		 * super(param, json) runs first and sets the validity that isValidResult reads, so the
		 * info is parsed only for a valid reply and is null otherwise.
		 */
		public CrwsGetPassengerTypeListResult(CrwsGetPassengerTypeListParam param, JSONObject json) throws JSONException
		{
			super(param, json);
			info = isValidResult() ? new CrwsGetPassengerTypeListInfo(json) : null;
		}

		/**
		 * The base state is read first, because whether an info object follows in the stream
		 * depends on the validity restored there.
		 */
		public CrwsGetPassengerTypeListResult(ApiDataIO.ApiDataReader reader)
		{
			super(reader);
			info = isValidResult() ? reader.readObject(CrwsGetPassengerTypeListInfo.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter writer, int flags)
		{
			super.save(writer, flags);
			// Info is written only for a valid result, which is why the reader constructor checks
			// isValidResult before reading it; an invalid result therefore stores only the base
			// state.
			if (isValidResult()) {
				writer.write(info, flags);
			}
		}

		/**
		 * Null unless the result is valid.
		 */
		public CrwsGetPassengerTypeListInfo getInfo()
		{
			return info;
		}
	}
}
