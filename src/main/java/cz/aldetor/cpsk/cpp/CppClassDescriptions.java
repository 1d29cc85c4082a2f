/*
 * Holds one immutable class-description record (id, text, plugin, lang) that can be written to and
 * read back from the ApiDataIO writer and reader.
 */
package cz.aldetor.cpsk.cpp;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;

/** Popisy vozovych trid z data filu. */
public class CppClassDescriptions
{
	/** Popis jedne tridy (id "***HEADER***" a "***FOOTER***" jsou zahlavi a zapati). */
	public static class CppClassDescription extends ApiBase.ApiParcelable
	{
		/**
		 * Rebuilds records from a reader through the reader constructor, so it only works on data
		 * that save wrote.
		 */
		public static final ApiBase.ApiCreator<CppClassDescription> CREATOR = new ApiBase.ApiCreator<CppClassDescription>()
		{
			@Override
			public CppClassDescription create(ApiDataIO.ApiDataReader r)
			{
				return new CppClassDescription(r);
			}

			@Override
			public CppClassDescription[] newArray(int s)
			{
				return new CppClassDescription[s];
			}
		};

		private final String id;
		private final String text;
		private final String plugin;
		private final int lang;

		public CppClassDescription(String id, String text, String plugin, int lang)
		{
			this.id = id;
			this.text = text;
			this.plugin = plugin;
			this.lang = lang;
		}

		/**
		 * Reads id, text, plugin and then lang, which is the order save writes them in. If only
		 * one of the two orders changes, every later field is read into the wrong slot.
		 */
		public CppClassDescription(ApiDataIO.ApiDataReader r)
		{
			id = r.readString();
			text = r.readString();
			plugin = r.readString();
			lang = r.readInt();
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter w, int f)
		{
			w.write(id);
			w.write(text);
			w.write(plugin);
			w.write(lang);
		}

		public String getId()
		{
			return id;
		}

		public String getText()
		{
			return text;
		}

		public String getPlugin()
		{
			return plugin;
		}

		public int getLang()
		{
			return lang;
		}
	}
}
