/*
 * Builds the list of agency names for one timetable from an open native data file and carries
 * request and answer through ApiData serialization. The parameter holds only the timetable id. Its
 * createResult asks the context's executor for the data file. It then looks the timetable up and
 * reads each native agency entry by file pointer and timetable index. An unknown id yields an
 * error result instead of an exception. Result reading and writing must stay mirrored: base fields
 * first, then the name list only for a valid result.
 */
package cz.aldetor.cpsk.cpp;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.utils.EqualsUtils;
import cz.aldetor.cpsk.wrp.WrpFileDef;

public class CppAgencies
{
	/** Vysledek ziskani agentur jizdniho radu. */
	public static class CppGetTtAgenciesResult extends CppCommon.CppResultBase<CppGetTtAgenciesParam>
	{
		/**
		 * Rebuilds results from a reader. It delegates to the reader constructor, so stream layout
		 * is defined there and in save.
		 */
		public static final ApiBase.ApiCreator<CppGetTtAgenciesResult> CREATOR = new ApiBase.ApiCreator<CppAgencies.CppGetTtAgenciesResult>()
		{
			@Override
			public CppGetTtAgenciesResult create(ApiDataIO.ApiDataReader r)
			{
				return createFromReader(r);
			}

			@Override
			public CppGetTtAgenciesResult[] newArray(int s)
			{
				return createArray(s);
			}

			public CppGetTtAgenciesResult createFromReader(ApiDataIO.ApiDataReader r)
			{
				return new CppGetTtAgenciesResult(r);
			}

			public CppGetTtAgenciesResult[] createArray(int s)
			{
				return new CppGetTtAgenciesResult[s];
			}
		};

		/** Seznam agentur v jizdnim radu (bez prazdnych nazvu); je null pri neuspechu. */
		private ImmutableList<String> agencies;

		/** Konstruktor s daty. */
		public CppGetTtAgenciesResult(CppGetTtAgenciesParam param, TaskErrors.TaskError error, ImmutableList<String> cols)
		{
			super(param, error);
			// The list is stored as given, with no copy or check; error results pass null here.
			this.agencies = cols;
		}

		/** Nacte data z posilace. */
		public CppGetTtAgenciesResult(ApiDataIO.ApiDataReader r)
		{
			super(r);
			// The list follows the base fields only when the result is valid, matching save;
			// reading it for an error result would misalign the stream.
			if (isValidResult())
			{
				agencies = r.readStrings();
			} else
			{
				agencies = null;
			}
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter w, int f)
		{
			super.save(w, f);
			// An error result writes nothing after the base fields, so its null list never reaches
			// writeStrings.
			if (isValidResult())
			{
				w.writeStrings(agencies);
			}
		}

		/** Seznam agentur v jizdnim radu (bez prazdnych nazvu); je null pri neuspechu. */
		public ImmutableList<String> getAgencies()
		{
			return agencies;
		}

		/** Seznam agentur v jizdnim radu (bez prazdnych nazvu); je null pri neuspechu. */
		public void setAgencies(ImmutableList<String> cols)
		{
			this.agencies = cols;
		}
	}

	/** Parametry ziskani agentur jizdniho radu. */
	public static class CppGetTtAgenciesParam extends CppCommon.CppParamBase
	{
		public static final ApiBase.ApiCreator<CppGetTtAgenciesParam> CREATOR = new ApiBase.ApiCreator<CppAgencies.CppGetTtAgenciesParam>()
		{
			@Override
			public CppGetTtAgenciesParam create(ApiDataIO.ApiDataReader r)
			{
				return createFromReader(r);
			}

			@Override
			public CppGetTtAgenciesParam[] newArray(int s)
			{
				return createArray(s);
			}

			public CppGetTtAgenciesParam createFromReader(ApiDataIO.ApiDataReader r)
			{
				return new CppGetTtAgenciesParam(r);
			}

			public CppGetTtAgenciesParam[] createArray(int s)
			{
				return new CppGetTtAgenciesParam[s];
			}
		};

		/** Id jizdniho radu. */
		private final String ttId;

		/** Konstruktor. */
		public CppGetTtAgenciesParam(String ttId)
		{
			this.ttId = ttId;
		}

		/** Z posilace. */
		public CppGetTtAgenciesParam(ApiDataIO.ApiDataReader r)
		{
			// Reads exactly the one string that save writes, so both sides must change together.
			ttId = r.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter w, int f)
		{
			w.write(ttId);
		}

		/** Id jizdniho radu. */
		public String getTtId()
		{
			return ttId;
		}

		@Override
		public int hashCode()
		{
			int r = 17;
			// The hash uses only ttId, in line with equals.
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
			if (!(o instanceof CppGetTtAgenciesParam))
			{
				return false;
			}
			CppGetTtAgenciesParam o2 = (CppGetTtAgenciesParam)o;
			// Equality rests on ttId alone, so two requests for the same timetable compare equal.
			if (o2 == null || !EqualsUtils.equalsCheckNull(ttId, o2.ttId))
			{
				return false;
			}
			return true;
		}

		@Override
		protected CppGetTtAgenciesResult createResult(CppCommon.CppTaskContext context, TaskRequest.TaskRequestContext c3)
				throws TaskErrors.TaskException
		{
			// All reading happens inside the executor callback, which receives the data file to
			// read from.
			return context.getExecutor().execute(c3, new CppCommon.CppDataFileCallback<CppGetTtAgenciesResult>()
			{
				@Override
				public CppGetTtAgenciesResult execute(CppCommon.CppTaskContext context, TaskRequest.TaskRequestContext c3,
						CppDataFileClasses.CppDataFile dataFile) throws TaskErrors.TaskException
				{
					return executeOnFile(context, c3, dataFile);
				}

				public CppGetTtAgenciesResult executeOnFile(CppCommon.CppTaskContext context, TaskRequest.TaskRequestContext c3,
						final CppDataFileClasses.CppDataFile dataFile) throws TaskErrors.TaskException
				{
					// The body runs inside a CppDisposer scope through runThrows; the disposer
					// itself is not used here.
					return CppNatObjects.CppDisposer.runThrows(new CppNatObjects.CppDisposerCallback<CppGetTtAgenciesResult>()
					{
						@Override
						public CppGetTtAgenciesResult run(CppNatObjects.CppDisposer disposer)
						{
							return runOnDisposer(disposer);
						}

						public CppGetTtAgenciesResult runOnDisposer(CppNatObjects.CppDisposer disposer)
						{
							CppDataFileClasses.CppTtInfo ttInfo = dataFile.getTtInfo(ttId);
							// A missing timetable becomes a TIMETABLE_NOT_FOUND error with ttId
							// embedded; CppResultBase counts such cpp errors as cacheable.
							if (ttInfo == null)
							{
								return createErrorResult(CppCommon.CppError.createTimetableNotFound(ttId));
							} else
							{
								long ptr = dataFile.getPointer();
								int ttInd = ttInfo.getTtInd();
								ImmutableList.Builder<String> b = ImmutableList.builder();
								// The count and each name come from the native file, addressed by
								// pointer, timetable index and entry index.
								int cnt = WrpFileDef.WrpTts.WrpAgencies.getCount(ptr, ttInd);
								for (int ind = 0; ind < cnt; ind++)
								{
									String name = CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.WrpAgencies.getNameS(ptr, ttInd, ind), true);
									// Null or empty names are dropped, so count 3 with names "A",
									// "" and "B" gives [A, B]; the list can be shorter than the
									// count.
									if (name != null && !name.isEmpty())
									{
										b.add(name);
									}
								}
								// The result refers back to this parameter and carries ERR_OK,
								// which makes it valid and serializes its list.
								return new CppGetTtAgenciesResult(CppGetTtAgenciesParam.this, TaskErrors.BaseError.ERR_OK, b.build());
							}
						}
					});
				}
			});
		}

		@Override
		protected CppGetTtAgenciesResult createErrorResult(TaskErrors.TaskError error)
		{
			// A null list marks failure, so callers of getAgencies must check for null.
			return new CppGetTtAgenciesResult(this, error, null);
		}
	}
}
