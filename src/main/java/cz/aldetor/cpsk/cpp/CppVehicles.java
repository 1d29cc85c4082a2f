/*
 * Fetches the vehicle kinds of one timetable from the native engine for the connection-search
 * filter. CppGetTtVehiclesParam carries the timetable id. Its createResult asks the context's
 * executor for the data file and runs a TtVehiclesTask on it through CppDisposer, while
 * createErrorResult wraps a failure. The result holds a list of CppVehicle only when it is valid.
 * Every type writes and reads itself through ApiDataIO, and each reader constructor must consume
 * fields in the order save writes them.
 */
package cz.aldetor.cpsk.cpp;

import app.adapter.EventRouter;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.utils.EqualsUtils;

/** Druhy dopravnich prostredku jizdniho radu (filtr hledani spojeni). */
public class CppVehicles
{
	/** Vysledek; seznam je null pri neuspechu. */
	public static class CppGetTtVehiclesResult extends CppCommon.CppResultBase<CppGetTtVehiclesParam>
	{
		/**
		 * Rebuilds a stored result through the reader constructor; newArray gives typed arrays of
		 * it.
		 */
		public static final ApiBase.ApiCreator<CppGetTtVehiclesResult> CREATOR = new ApiBase.ApiCreator<CppGetTtVehiclesResult>()
		{
			@Override
			public CppGetTtVehiclesResult create(ApiDataIO.ApiDataReader r)
			{
				return new CppGetTtVehiclesResult(r);
			}

			@Override
			public CppGetTtVehiclesResult[] newArray(int s)
			{
				return new CppGetTtVehiclesResult[s];
			}
		};

		private final ImmutableList<CppVehicle> vehicles;

		public CppGetTtVehiclesResult(CppGetTtVehiclesParam param, TaskErrors.TaskError error, ImmutableList<CppVehicle> vehicles)
		{
			super(param, error);
			this.vehicles = vehicles;
		}

		public CppGetTtVehiclesResult(ApiDataIO.ApiDataReader r)
		{
			super(r);
			// The list is read only for a valid result, mirroring save. The base part is read
			// first and decides validity, so a stored error carries no list and getVehicles
			// returns null.
			vehicles = isValidResult() ? r.readImmutableList(CppVehicle.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter w, int f)
		{
			// The base part goes first because the reader constructor reads it first and needs it
			// to know whether a list follows.
			super.save(w, f);
			if (isValidResult())
			{
				w.write(vehicles, f);
			}
		}

		public ImmutableList<CppVehicle> getVehicles()
		{
			return vehicles;
		}
	}

	/** Parametry: id jizdniho radu. */
	public static class CppGetTtVehiclesParam extends CppCommon.CppParamBase
	{
		public static final ApiBase.ApiCreator<CppGetTtVehiclesParam> CREATOR = new ApiBase.ApiCreator<CppGetTtVehiclesParam>()
		{
			@Override
			public CppGetTtVehiclesParam create(ApiDataIO.ApiDataReader r)
			{
				return new CppGetTtVehiclesParam(r);
			}

			@Override
			public CppGetTtVehiclesParam[] newArray(int s)
			{
				return new CppGetTtVehiclesParam[s];
			}
		};

		private final String ttId;

		public CppGetTtVehiclesParam(String ttId)
		{
			this.ttId = ttId;
		}

		public CppGetTtVehiclesParam(ApiDataIO.ApiDataReader r)
		{
			// The single field is both the stored form and the whole identity of the request.
			ttId = r.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter w, int f)
		{
			w.write(ttId);
		}

		public String getTtId()
		{
			return ttId;
		}

		/**
		 * The result is 17 * 29 plus the hash of ttId, the only field, so params that are equal
		 * under equals hash alike.
		 */
		@Override
		public int hashCode()
		{
			int r = 17;
			r = r * 29 + EqualsUtils.hashCodeCheckNull(ttId);
			return r;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (!(o instanceof CppGetTtVehiclesParam))
			{
				return false;
			}
			CppGetTtVehiclesParam o2 = (CppGetTtVehiclesParam)o;
			return EqualsUtils.equalsCheckNull(ttId, o2.ttId);
		}

		@Override
		protected CppGetTtVehiclesResult createResult(CppCommon.CppTaskContext context, TaskRequest.TaskRequestContext c3)
				throws TaskErrors.TaskException
		{
			// Captured because inside the anonymous callback this would be the callback, and the
			// task needs the param.
			final CppGetTtVehiclesParam param = this;
			// The executor supplies the data file to the callback, and whatever the callback
			// returns is returned here.
			return context.getExecutor().execute(c3, new CppCommon.CppDataFileCallback<CppGetTtVehiclesResult>()
			{
				@Override
				public CppGetTtVehiclesResult execute(CppCommon.CppTaskContext context, TaskRequest.TaskRequestContext c3,
						CppDataFileClasses.CppDataFile dataFile) throws TaskErrors.TaskException
				{
					// runThrows returns the task's outcome as a general type, hence the cast to
					// the result type; the param travels to the task inside the EventRouter.
					return (CppGetTtVehiclesResult)CppNatObjects.CppDisposer.runThrows(new TtVehiclesTask(new EventRouter(param, 0), dataFile));
				}
			});
		}

		@Override
		protected CppGetTtVehiclesResult createErrorResult(TaskErrors.TaskError error)
		{
			// An error result carries no vehicle list, so getVehicles returns null for it.
			return new CppGetTtVehiclesResult(this, error, null);
		}
	}

	/** Druh dopravniho prostredku jizdniho radu. */
	public static class CppVehicle extends ApiBase.ApiParcelable
	{
		public static final ApiBase.ApiCreator<CppVehicle> CREATOR = new ApiBase.ApiCreator<CppVehicle>()
		{
			@Override
			public CppVehicle create(ApiDataIO.ApiDataReader r)
			{
				return new CppVehicle(r);
			}

			@Override
			public CppVehicle[] newArray(int s)
			{
				return new CppVehicle[s];
			}
		};

		private final int id;
		private final String name;
		private final boolean isSubcategory;

		public CppVehicle(int id, String name, boolean isSubcategory)
		{
			this.id = id;
			this.name = name;
			this.isSubcategory = isSubcategory;
		}

		/**
		 * The fields are read as id, name, isSubcategory, the order save writes them.
		 */
		public CppVehicle(ApiDataIO.ApiDataReader r)
		{
			id = r.readInt();
			name = r.readString();
			isSubcategory = r.readBoolean();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter w, int f)
		{
			w.write(id);
			w.write(name);
			w.write(isSubcategory);
		}

		public int getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public boolean getIsSubcategory()
		{
			return isSubcategory;
		}
	}
}
