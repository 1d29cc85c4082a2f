/*
 * Fetches and carries the SMS tickets of one timetable. CppGetTtSMSTicketsParam names the
 * timetable and language. Its createResult hands work to the context's executor, which runs
 * TtSmsTicketsTask on the open data file inside a disposer that frees native objects afterwards.
 * CppGetTtSMSTicketsResult carries the ticket list, which is written and read only for a valid
 * result. CppSMSTicket keeps one semicolon-separated ticket line and hands out its fields by
 * position.
 */
package cz.aldetor.cpsk.cpp;

import app.adapter.TaggedDelegate;

import com.google.common.collect.ImmutableList;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.lib.task.TaskRequest;
import cz.aldetor.cpsk.lib.utils.EqualsUtils;

/** SMS jizdenky jizdniho radu. */
public class CppSMSTickets
{
	/** Vysledek; seznam je null pri neuspechu. */
	public static class CppGetTtSMSTicketsResult extends CppCommon.CppResultBase<CppGetTtSMSTicketsParam>
	{
		public static final ApiBase.ApiCreator<CppGetTtSMSTicketsResult> CREATOR = new ApiBase.ApiCreator<CppGetTtSMSTicketsResult>()
		{
			@Override
			public CppGetTtSMSTicketsResult create(ApiDataIO.ApiDataReader r)
			{
				return new CppGetTtSMSTicketsResult(r);
			}

			@Override
			public CppGetTtSMSTicketsResult[] newArray(int s)
			{
				return new CppGetTtSMSTicketsResult[s];
			}
		};

		/**
		 * Null for results built by createErrorResult.
		 */
		private final ImmutableList<CppSMSTicket> smsTickets;

		public CppGetTtSMSTicketsResult(CppGetTtSMSTicketsParam param, TaskErrors.TaskError error, ImmutableList<CppSMSTicket> smsTickets)
		{
			super(param, error);
			this.smsTickets = smsTickets;
		}

		public CppGetTtSMSTicketsResult(ApiDataIO.ApiDataReader r)
		{
			super(r);
			// Reads the list only when the base part says the result is valid, mirroring save. The
			// two checks must stay in step or the stream desynchronises.
			smsTickets = isValidResult() ? r.readImmutableList(CppSMSTicket.CREATOR) : null;
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter w, int f)
		{
			super.save(w, f);
			if (isValidResult())
			{
				w.write(smsTickets, f);
			}
		}

		public ImmutableList<CppSMSTicket> getSMSTickets()
		{
			return smsTickets;
		}
	}

	/** Parametry: id jizdniho radu. */
	public static class CppGetTtSMSTicketsParam extends CppCommon.CppParamBase
	{
		public static final ApiBase.ApiCreator<CppGetTtSMSTicketsParam> CREATOR = new ApiBase.ApiCreator<CppGetTtSMSTicketsParam>()
		{
			@Override
			public CppGetTtSMSTicketsParam create(ApiDataIO.ApiDataReader r)
			{
				return new CppGetTtSMSTicketsParam(r);
			}

			@Override
			public CppGetTtSMSTicketsParam[] newArray(int s)
			{
				return new CppGetTtSMSTicketsParam[s];
			}
		};

		private final String ttId;
		private final String langCode;

		public CppGetTtSMSTicketsParam(String ttId, String langCode)
		{
			this.ttId = ttId;
			this.langCode = langCode;
		}

		public CppGetTtSMSTicketsParam(ApiDataIO.ApiDataReader r)
		{
			ttId = r.readString();
			langCode = r.readString();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter w, int f)
		{
			w.write(ttId);
			w.write(langCode);
		}

		public String getTtId()
		{
			return ttId;
		}

		/** Jazyk uzivatele (napr. "cs"); vybira ceske nebo anglicke jizdenky. */
		public String getLangCode()
		{
			return langCode;
		}

		/**
		 * Null-safe and built from the same two fields as equals, so equal params hash alike.
		 */
		@Override
		public int hashCode()
		{
			int r = 17;
			r = r * 29 + EqualsUtils.hashCodeCheckNull(ttId);
			r = r * 29 + EqualsUtils.hashCodeCheckNull(langCode);
			return r;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (!(o instanceof CppGetTtSMSTicketsParam))
			{
				return false;
			}
			CppGetTtSMSTicketsParam o2 = (CppGetTtSMSTicketsParam)o;
			return EqualsUtils.equalsCheckNull(ttId, o2.ttId) && EqualsUtils.equalsCheckNull(langCode, o2.langCode);
		}

		@Override
		protected CppGetTtSMSTicketsResult createResult(CppCommon.CppTaskContext context, TaskRequest.TaskRequestContext c3)
				throws TaskErrors.TaskException
		{
			// Captured so the anonymous callback can pass this param into the task.
			final CppGetTtSMSTicketsParam param = this;
			return context.getExecutor().execute(c3, new CppCommon.CppDataFileCallback<CppGetTtSMSTicketsResult>()
			{
				@Override
				public CppGetTtSMSTicketsResult execute(CppCommon.CppTaskContext context, TaskRequest.TaskRequestContext c3,
						CppDataFileClasses.CppDataFile dataFile) throws TaskErrors.TaskException
				{
					// runThrows returns Object, so the task's result is cast. A task returning
					// another type would throw ClassCastException here. The disposer frees the
					// task's native objects even when the task throws.
					return (CppGetTtSMSTicketsResult)CppNatObjects.CppDisposer.runThrows(new TtSmsTicketsTask(new TaggedDelegate(param, 0), dataFile));
				}
			});
		}

		@Override
		protected CppGetTtSMSTicketsResult createErrorResult(TaskErrors.TaskError error)
		{
			// An error result carries no list, so save writes nothing after the base part.
			return new CppGetTtSMSTicketsResult(this, error, null);
		}
	}

	/**
	 * SMS jizdenka. Text z data filu: "SMS;mesto;nazev;cena;poznamka;cislo;text zpravy" (anglicky
	 * s predponou "EN_SMS").
	 */
	public static class CppSMSTicket extends ApiBase.ApiParcelable
	{
		public static final ApiBase.ApiCreator<CppSMSTicket> CREATOR = new ApiBase.ApiCreator<CppSMSTicket>()
		{
			@Override
			public CppSMSTicket create(ApiDataIO.ApiDataReader r)
			{
				return new CppSMSTicket(r);
			}

			@Override
			public CppSMSTicket[] newArray(int s)
			{
				return new CppSMSTicket[s];
			}
		};

		private final String text;
		private final String[] parts;

		public CppSMSTicket(String text)
		{
			this.text = text;
			// The limit -1 keeps trailing empty fields. For example, "SMS;a;b;1;;" splits into 6
			// parts ending in two empty strings, whereas the default limit would drop them.
			this.parts = text.split(";", -1);
		}

		public CppSMSTicket(ApiDataIO.ApiDataReader r)
		{
			// Only the raw text travels through the stream, and the fields are re-split on read.
			this(r.readString());
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter w, int f)
		{
			w.write(text);
		}

		private String part(int i)
		{
			// A missing trailing field reads as "" instead of throwing. For example, with 4 parts,
			// getRemark (index 4) returns "". Index 0 holds the prefix and has no getter.
			return i < parts.length ? parts[i] : "";
		}

		public String getCity()
		{
			return part(1);
		}

		public String getName()
		{
			return part(2);
		}

		public String getPrice()
		{
			return part(3);
		}

		public String getRemark()
		{
			return part(4);
		}

		public String getNumber()
		{
			return part(5);
		}

		public String getMessageText()
		{
			return part(6);
		}
	}
}
