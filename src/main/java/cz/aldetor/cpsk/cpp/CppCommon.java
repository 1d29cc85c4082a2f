package cz.aldetor.cpsk.cpp;

import android.text.TextUtils;

import cz.aldetor.cpsk.R;
import cz.aldetor.cpsk.common.AppSession;
import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.TaskCommon;
import cz.aldetor.cpsk.lib.task.TaskContext;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.utils.EqualsUtils;

/** Obecne veci modulu cpp. */
public class CppCommon
{
	/** Callback akce nad otevrenym algoritmem. */
	public static interface CppAlgCallback<TRet>
	{
		/** Vrati vysledek. Vyhodi TaskException pri chybe. */
		public TRet execute(CppTaskContext context, TaskRequest.TaskRequestContext c3, CppAlgContext c)
				throws TaskErrors.TaskException;
	}

	/** Callback akce, co potrebuje data file. */
	public static interface CppDataFileCallback<TRet>
	{
		/** Vrati vysledek. Vyhodi TaskException pri chybe. */
		public TRet execute(CppTaskContext context, TaskRequest.TaskRequestContext c3, CppDataFileClasses.CppDataFile dataFile)
				throws TaskErrors.TaskException;
	}

	/** Parametr ulohy modulu cpp. */
	public static interface CppParam extends ApiBase.IApiParcelable, TaskRequest.ITaskParam
	{
	}

	/** Vysledek ulohy modulu cpp. */
	public static interface CppResult extends ApiBase.IApiParcelable, TaskRequest.ITaskResult
	{
	}

	/** Z toho muzem dedit. */
	public static abstract class CppParamBase extends TaskCommon.TaskParam implements CppParam
	{
		@Override
		public CppResult createResultUncached(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext c3)
				throws TaskErrors.TaskException
		{
			// The cast assumes every cpp param runs with a CppTaskContext. Any other post body
			// throws ClassCastException.
			return createResult((CppTaskContext)context, c3);
		}

		@Override
		public CppResult createErrorResult(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext c3, TaskErrors.TaskError error)
		{
			return createErrorResult(error);
		}

		@Override
		public int describeContents()
		{
			return ApiBase.ApiModel.baseDescribeContents();
		}

		@Override
		public void writeToParcel(android.os.Parcel dest, int flags)
		{
			ApiBase.ApiModel.baseWriteToParcel(this, dest, flags);
		}

		/** Vsechny parametry cpp se vykonavaji serializovane pod jednim klicem. */
		@Override
		public String getSerialExecutionKey(TaskRequest.TaskPostBody context)
		{
			// The key ignores parameter values. Two params with different timetable ids therefore
			// still share one serial queue.
			return "CppParam";
		}

		/** Vytvori chybovy vysledek. */
		protected abstract CppResult createErrorResult(TaskErrors.TaskError error);

		/** Examinuje parametry a vrati vysledek. */
		protected abstract CppResult createResult(CppTaskContext context, TaskRequest.TaskRequestContext c3)
				throws TaskErrors.TaskException;
	}

	/**
	 * Parametr ulohy nad algoritmem jizdniho radu (naseptavac, mapa): bezi v sezeni (CppTask) pres
	 * CppEngine.withAlg.
	 */
	public static abstract class CppAlgParamBase extends CppParamBase
	{
		@Override
		public CppResult createResultUncached(TaskRequest.TaskPostBody context, TaskRequest.TaskRequestContext c3)
				throws TaskErrors.TaskException
		{
			return createResult((CppTask)context, (TaskContext)c3);
		}

		@Override
		protected CppResult createResult(CppTaskContext context, TaskRequest.TaskRequestContext c3)
				throws TaskErrors.TaskException
		{
			return createResult((CppTask)context, (TaskContext)c3);
		}

		@Override
		protected CppResult createErrorResult(TaskErrors.TaskError error)
		{
			return createErrorResult((TaskErrors.ITaskError)error);
		}

		/** Vytvori chybovy vysledek. */
		public abstract CppResult createErrorResult(TaskErrors.ITaskError error);

		/** Examinuje parametry v sezeni a vrati vysledek. */
		public abstract CppResult createResult(CppTask context, TaskContext c3) throws TaskErrors.TaskException;
	}

	/** Kontext algoritmu cpp. */
	public static interface CppAlgContext extends CppNatObjects.CppDisposable
	{
		/** Data file, z ktereho je vytazen. */
		public CppDataFileClasses.CppDataFile getDataFile();

		/** Jizdni rad, ktery je v nem otevren. */
		public int getTtInd();

		/** Vrati typ algoritmu (kvuli garantaci typu). */
		public CppAlgFactory getAlgId();
	}

	/** Id algoritmu nad jizdnim radem; umi algoritmus vytvorit nad data filem. */
	public static interface ICppTtAlgId
	{
		public CppTtAlg createAlg(AppSession context, CppDataFileClasses.CppDataFile dataFile) throws TaskErrors.TaskException;
	}

	/** Typ algoritmu, umi ho vytvorit. */
	public static interface CppAlgFactory extends ApiBase.IApiParcelable
	{
		/** Vytvori algoritmus nad data filem. */
		public CppAlgContext createAlg(CppTaskContext context, CppDataFileClasses.CppDataFile df) throws TaskErrors.TaskException;
	}

	/** Kontext cpp, ktery se da vyuzit. */
	public static interface CppTaskContext extends TaskRequest.TaskPostBody
	{
		/** Vrati exekutor na files. */
		public CppFileExecutor getExecutor();
	}

	/** Resultbase pro vnitrni vysledky. */
	public static abstract class CppResultBase<TParam extends CppParam> extends TaskCommon.TaskResult<TParam> implements
			CppResult
	{
		@Override
		public TParam getParam()
		{
			// The cast is unchecked. The reader constructor stores whatever readParcelableWithName
			// returns, so a wrong type only fails where the caller uses it.
			return (TParam)super.getParam();
		}

		/** Konstruktor. */
		public CppResultBase(TParam param, TaskErrors.ITaskError error)
		{
			super(param, error);
		}

		/** Z posilace. */
		public CppResultBase(ApiDataIO.ApiDataReader r)
		{
			// The parameter is read first, then the error, matching save. Subclasses read their
			// own fields after this.
			super(r.readParcelableWithName(), (TaskErrors.TaskError)r.readParcelableWithName());
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter w, int f)
		{
			// This order must stay in step with the reader constructor.
			w.writeWithName(getParam(), f);
			w.writeWithName(getError(), f);
		}

		@Override
		public boolean isCacheableResult()
		{
			// ok a cpp chyby.
			return isValidResult() || CppError.isCppError(getError());
		}

		@Override
		public int describeContents()
		{
			return ApiBase.ApiModel.baseDescribeContents();
		}

		@Override
		public void writeToParcel(android.os.Parcel dest, int flags)
		{
			ApiBase.ApiModel.baseWriteToParcel(this, dest, flags);
		}
	}

	/** Chyby modulu cpp. */
	public static class CppError extends TaskErrors.TaskErrorBase
	{
		/*
		 * data file chyby
		 */
		/** Registr chyb. Viz getId. */
		public static final int TIMETABLE_NOT_FOUND = 1;

		/**
		 * Ids must stay distinct. equals, hashCode and the serialized form identify an error by id
		 * and resId.
		 */
		public static final int INCOMPATIBLE_DATA_FILE = 2;
		public static final int DATA_FILE_NOT_FOUND = 3;

		/** Viz konstruktor, chyby pri move. */
		public static final int MOVE_AC_TEMP_CRC = 4;

		/** Viz konstruktor, chyby pri move. */
		public static final int MOVE_AC_TEMP_MOVE = 5;

		/*
		 * Konkretni hodnoty (bez vlozeneho textu).
		 */

		public static final CppError ERR_INCOMPATIBLE_DATA_FILE = new CppError(INCOMPATIBLE_DATA_FILE,
				R.string.err_incompatible_data_file);
		/**
		 * These shared instances carry no embedded text. TIMETABLE_NOT_FOUND has no such constant
		 * because it is always built with the timetable name through createTimetableNotFound.
		 */
		public static final CppError ERR_DATA_FILE_NOT_FOUND = new CppError(DATA_FILE_NOT_FOUND,
				R.string.err_data_file_not_found);
		public static final CppError ERR_MOVE_AC_TEMP_CRC = new CppError(MOVE_AC_TEMP_CRC, R.string.err_move_ac_temp_crc);
		public static final CppError ERR_MOVE_AC_TEMP_MOVE = new CppError(MOVE_AC_TEMP_MOVE, R.string.err_move_ac_temp_move);

		public static final ApiBase.ApiCreator<CppError> CREATOR = new ApiBase.ApiCreator<CppError>()
		{
			@Override
			public CppError create(ApiDataIO.ApiDataReader r)
			{
				return createFromReader(r);
			}

			@Override
			public CppError[] newArray(int s)
			{
				return createArray(s);
			}

			public CppError createFromReader(ApiDataIO.ApiDataReader r)
			{
				return new CppError(r);
			}

			public CppError[] createArray(int s)
			{
				return new CppError[s];
			}
		};

		/** Id konkretni chyby. */
		private final int id;

		/** Id resourceu s textem daneho problemu. */
		private final int resId;

		/** Text, ktery se vlozi do zpravy (nepovinny). Jinak null. */
		private final String optEmbeddedText;

		/** Konstruktor. Id by se nemelo zopakovat u dvou ruznych chyb. */
		CppError(int id, int resId)
		{
			this(id, resId, null);
		}

		/** Konstruktor. Id by se nemelo zopakovat u dvou ruznych chyb. */
		CppError(int id, int resId, String optEmbeddedText)
		{
			this.id = id;
			this.resId = resId;
			this.optEmbeddedText = optEmbeddedText;
		}

		/** Z posilace. */
		CppError(ApiDataIO.ApiDataReader r)
		{
			// The read order id, resId, optional text must match save.
			this.id = r.readInt();
			this.resId = r.readInt();
			this.optEmbeddedText = r.readOptString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter w, int f)
		{
			w.write(id);
			w.write(resId);
			w.writeOpt(optEmbeddedText);
		}

		/** Vytvori chybu nenalezeneho jizdniho radu s vlozenym nazvem. */
		public static CppError createTimetableNotFound(String ttName)
		{
			// CppAgencies passes the timetable id here, so the id is the text embedded in the
			// message.
			return new CppError(TIMETABLE_NOT_FOUND, R.string.err_timetable_not_found, ttName);
		}

		/** Id konkretni chyby. */
		@Override
		public int getId()
		{
			return id;
		}

		/** Id resourceu s textem daneho problemu. */
		public int getResId()
		{
			return resId;
		}

		/** Text, ktery se vlozi do zpravy (nepovinny). Jinak null. */
		public String getOptEmbeddedText()
		{
			return optEmbeddedText;
		}

		@Override
		public int hashCode()
		{
			int r = 17;
			// With id 1 the first two steps give 17 * 29 + 1 = 494, then 494 * 29 + resId = 14326
			// + resId.
			r = r * 29 + id;
			r = r * 29 + resId;
			r = r * 29 + EqualsUtils.hashCodeCheckNull(optEmbeddedText);
			return r;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (!(o instanceof CppError))
			{
				return false;
			}
			CppError o2 = (CppError)o;
			if (o2 == null || id != o2.id || resId != o2.resId || !EqualsUtils.equalsCheckNull(optEmbeddedText, o2.optEmbeddedText))
			{
				return false;
			}
			return true;

		}

		@Override
		public CharSequence getMsg(TaskRequest.TaskPostBody c)
		{
			// Only the resource id is stored and serialized. The text is resolved at display time
			// from the Android context.
			String r = c.getContext().getString(resId);
			// TextUtils.isEmpty is true for both null and "", so either leaves the resource text
			// unchanged.
			if (!TextUtils.isEmpty(optEmbeddedText))
			{
				// replace substitutes every occurrence. For example, "^d^ missing" with "A1"
				// becomes "A1 missing".
				if (r.indexOf("^d^") >= 0)
				{
					// text obsahuje zastupny retezec ^d^
					r = r.replace("^d^", optEmbeddedText);
				} else
				{
					// neni, jen pripojime na novy radek
					r = r + "\n" + optEmbeddedText;
				}
			}
			return r;
		}

		/** Je cppchyba? */
		public static boolean isCppError(TaskErrors.TaskError e)
		{
			// instanceof is false for null, so a null error is not a cpp error.
			return e instanceof CppError;
		}
	}
}
