/*
 * Opens a native data file and copies the data version, hash and every timetable's metadata into
 * immutable Java objects in a single pass. Later lookups, including the selector lists from
 * createTtLists, work on these copies. ttContainsLocPoint and doDispose still use the stored
 * native pointer, so the object must not be used for these calls after it is disposed. CppTtInfo
 * is the parcelable record of one timetable. Its bounds are written as integer microdegrees.
 * createTtLists splits the timetables into three disjoint lists for the selector.
 */
package cz.aldetor.cpsk.cpp;

import android.content.Context;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import cz.aldetor.cpsk.lib.base.ApiBase;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.location.LocBounds;
import cz.aldetor.cpsk.lib.location.LocPoint;
import cz.aldetor.cpsk.lib.task.TaskErrors;
import cz.aldetor.cpsk.wrp.Utility;
import cz.aldetor.cpsk.wrp.WrpFileDef;
import cz.aldetor.cpsk.wrp.WrpUtility;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The offline data file and the timetables it holds. */
public class CppDataFileClasses
{
	/** The version of a data file: a date, formatted with a pattern, and a suffix. */
	public static class CppDataFileVersion
	{
		private final org.joda.time.DateTime date;
		private final String suffix;

		public CppDataFileVersion(org.joda.time.DateTime date, String suffix)
		{
			this.date = date;
			this.suffix = suffix;
		}

		public String format(String pattern)
		{
			// Delegates to Joda DateTime.toString, so pattern uses Joda's pattern letters, for
			// example "yyyy-MM-dd".
			return date.toString(pattern);
		}

		public String getSuffix()
		{
			return suffix;
		}
	}

	/** An open data file; its timetables are read once when it is opened. */
	public static class CppDataFile extends NativeResource implements CppNatObjects.CppDisposable
	{
		private final String fileName;
		private final String hash;
		private final int dataVersion;
		private final ImmutableList<CppTtInfo> ttInfos;
		private final ImmutableMap<String, CppTtInfo> mapTtInfos;

		private CppDataFile(long ptr, String fileName)
		{
			super(ptr, true);
			this.fileName = fileName;
			this.dataVersion = WrpFileDef.getDataVersion(ptr);
			// The buffer is sized from the length the native side reports, and the bytes are then
			// decoded as US-ASCII.
			byte[] h = new byte[WrpFileDef.getHashLength(ptr)];
			WrpFileDef.getHash(ptr, h);
			this.hash = new String(h, StandardCharsets.US_ASCII);
			ImmutableList.Builder<CppTtInfo> list = ImmutableList.builder();
			ImmutableMap.Builder<String, CppTtInfo> map = ImmutableMap.builder();
			// Timetables are addressed by position 0 to count-1. That position is kept as ttInd so
			// later native calls such as containsLocPoint reach the same timetable.
			int count = WrpFileDef.WrpTts.getCount(ptr);
			for (int i = 0; i < count; i++)
			{
				CppTtInfo info = new CppTtInfo(i,
						CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.getIdS(ptr, i), true),
						CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.getNameS(ptr, i), true),
						CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.getCityS(ptr, i), true),
						CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.getURLNameS(ptr, i), true),
						WrpFileDef.WrpTts.getType(ptr, i), WrpFileDef.WrpTts.getFlags(ptr, i),
						CppUtils.CppStringUtils.getFromCpp(WrpFileDef.WrpTts.getTransferFromIdS(ptr, i), true),
						new LocBounds(CppUtils.CppLocationUtils.getLocPointFromCpp(WrpFileDef.WrpTts.getSwBoundLoc(ptr, i), true),
								CppUtils.CppLocationUtils.getLocPointFromCpp(WrpFileDef.WrpTts.getNeBoundLoc(ptr, i), true)));
				list.add(info);
				// ImmutableMap.Builder.build throws on duplicate keys, so two timetables with the
				// same id make construction fail. Keys are case-sensitive here, unlike getTtInfo.
				map.put(info.getId(), info);
			}
			this.ttInfos = list.build();
			this.mapTtInfos = map.build();
		}

		/** Opens the data file at path; a missing or incompatible file throws. */
		public static CppDataFile create(String path) throws TaskErrors.TaskException
		{
			// Receives the native status code. Below, 0 means success and 1 means file not found.
			Utility.JniInt result = new Utility.JniInt();
			CppNatObjects.CppDisposer d = new CppNatObjects.CppDisposer();
			long ptr;
			try
			{
				// The native path string is registered with the disposer and freed in finally. The
				// returned file pointer is not registered, so it stays open and is owned by the
				// new CppDataFile until doDispose.
				ptr = WrpFileDef.create(d.addP(CppUtils.CppStringUtils.create(path)), result);
			} finally
			{
				d.disposeAll();
			}
			// A null pointer fails even with status 0. Status 1 maps to not found, and every other
			// failing case maps to incompatible. For example, ptr 0 with status 0 gives
			// ERR_INCOMPATIBLE_DATA_FILE.
			if (ptr == 0 || result.value != 0)
			{
				throw new TaskErrors.TaskException(result.value == 1 ? CppCommon.CppError.ERR_DATA_FILE_NOT_FOUND
						: CppCommon.CppError.ERR_INCOMPATIBLE_DATA_FILE);
			}
			return new CppDataFile(ptr, path);
		}

		public static boolean checkTimetableCRC(String path)
		{
			CppNatObjects.CppDisposer d = new CppNatObjects.CppDisposer();
			try
			{
				// The disposer is emptied in finally, so native objects the task registered are
				// freed even when it throws.
				return new TimetableCrcTask(path).checkTimetableCrc(d);
			} finally
			{
				d.disposeAll();
			}
		}

		/** Whether the file at path still has the given hash. */
		public static boolean checkSameHash(String path, byte[] hash)
		{
			CppNatObjects.CppDisposer d = new CppNatObjects.CppDisposer();
			try
			{
				// The native path string exists only for the duration of this call.
				return WrpUtility.checkSameHash(d.addP(CppUtils.CppStringUtils.create(path)), hash);
			} finally
			{
				d.disposeAll();
			}
		}

		@Override
		public void doDispose()
		{
			// Frees the native file. ttContainsLocPoint depends on this pointer and cannot be used
			// afterwards.
			WrpFileDef.dispose(getPointer());
		}

		public String getFileName()
		{
			return fileName;
		}

		public String getHash()
		{
			return hash;
		}

		public int getDataVersion()
		{
			return dataVersion;
		}

		/** The version shown in the settings: the day the file was written, with the data format as suffix. */
		public CppDataFileVersion getVersion()
		{
			// The date comes from the file's modification time, not from its contents.
			// File.lastModified returns 0 for a missing file, which gives the epoch. For example,
			// dataVersion 7 gives the suffix " (7)".
			return new CppDataFileVersion(new org.joda.time.DateTime(new java.io.File(fileName).lastModified()), " (" + dataVersion + ")");
		}

		public ImmutableList<CppTtInfo> getTtInfos()
		{
			return ttInfos;
		}

		/** Timetables by id. */
		public ImmutableMap<String, CppTtInfo> getMapTtInfos()
		{
			return mapTtInfos;
		}

		/** The timetable with the id (any case), or null. */
		public CppTtInfo getTtInfo(String id)
		{
			// A linear, case-insensitive scan that returns the first match. Passing "ABC" finds id
			// "abc", whereas mapTtInfos would not. A null id never matches, so the method returns
			// null.
			for (CppTtInfo info : ttInfos)
			{
				if (info.getId().equalsIgnoreCase(id))
				{
					return info;
				}
			}
			return null;
		}

		public boolean ttContainsLocPoint(CppTtInfo ttInfo, LocPoint point)
		{
			// Converts degrees to rounded integer microdegrees for the native test. For example,
			// latitude 50.0875 becomes 50087500.
			return WrpFileDef.WrpTts.containsLocPoint(getPointer(), ttInfo.getTtInd(),
					(int)Math.round(point.getLatitude() * 1e6), (int)Math.round(point.getLongitude() * 1e6));
		}

		/**
		 * Splits the timetables for the selector: the ones covering the location, then the
		 * recently used ones (lastCombIds, in that order), then the rest.
		 */
		public CppTtLists createTtLists(LocPoint loc, List<String> lastCombIds)
		{
			ImmutableList.Builder<CppTtInfo> primary = ImmutableList.builder();
			ImmutableList.Builder<CppTtInfo> last = ImmutableList.builder();
			ImmutableList.Builder<CppTtInfo> rest = ImmutableList.builder();
			// Holds every timetable already placed, so each timetable lands in exactly one of the
			// three lists.
			ArrayList<CppTtInfo> used = new ArrayList<CppTtInfo>();
			// Without a valid location the primary list stays empty and everything flows to the
			// later lists.
			if (loc != null && loc.isValid())
			{
				for (CppTtInfo info : ttInfos)
				{
					// Bounds validity is checked first, so the native containment test runs only
					// for timetables that have usable bounds.
					if (info.getLocBound().isValid() && ttContainsLocPoint(info, loc))
					{
						primary.add(info);
						used.add(info);
					}
				}
			}
			if (lastCombIds != null)
			{
				// Keeps the order of lastCombIds and skips unknown ids and timetables already
				// used. For example, with A,B,C,D, a location inside B and lastCombIds [d, b, x],
				// the result is primary [B], last [D] and rest [A, C].
				for (String id : lastCombIds)
				{
					CppTtInfo info = getTtInfo(id);
					if (info != null && !used.contains(info))
					{
						last.add(info);
						used.add(info);
					}
				}
			}
			// The rest list keeps the file order.
			for (CppTtInfo info : ttInfos)
			{
				if (!used.contains(info))
				{
					rest.add(info);
				}
			}
			return new CppTtLists(primary.build(), last.build(), rest.build());
		}
	}

	/** The timetable lists of the timetable selector. */
	public static class CppTtLists
	{
		/**
		 * The three lists are disjoint, and together they cover every timetable of the file.
		 */
		public final ImmutableList<CppTtInfo> ttInfosPrimary;
		public final ImmutableList<CppTtInfo> ttInfosLastCities;
		public final ImmutableList<CppTtInfo> ttInfosRest;

		public CppTtLists(ImmutableList<CppTtInfo> ttInfosPrimary, ImmutableList<CppTtInfo> ttInfosLastCities,
				ImmutableList<CppTtInfo> ttInfosRest)
		{
			this.ttInfosPrimary = ttInfosPrimary;
			this.ttInfosLastCities = ttInfosLastCities;
			this.ttInfosRest = ttInfosRest;
		}
	}

	/** One timetable (combination) of the data file. */
	public static class CppTtInfo extends ApiBase.ApiParcelable
	{
		/**
		 * Bit values tested against flags by getCanDisableAgencies and getCanDisableVehicles.
		 */
		public static final int FLAG_CAN_DISABLE_AGENCIES = 1;
		public static final int FLAG_CAN_DISABLE_VEHICLES = 2;

		public static final ApiBase.ApiCreator<CppTtInfo> CREATOR = new ApiBase.ApiCreator<CppTtInfo>()
		{
			@Override
			public CppTtInfo create(ApiDataIO.ApiDataReader r)
			{
				return new CppTtInfo(r);
			}

			@Override
			public CppTtInfo[] newArray(int s)
			{
				return new CppTtInfo[s];
			}
		};

		private final int ttInd;
		private final String id;
		private final String name;
		private final String city;
		private final String urlName;
		private final int type;
		public final int flags;
		private final String transferFromId;
		private final LocBounds locBound;

		public CppTtInfo(int ttInd, String id, String name, String city, String urlName, int type, int flags,
				String transferFromId, LocBounds locBound)
		{
			this.ttInd = ttInd;
			this.id = id;
			this.name = name;
			this.city = city;
			this.urlName = urlName;
			this.type = type;
			this.flags = flags;
			this.transferFromId = transferFromId;
			this.locBound = locBound;
		}

		/**
		 * Field order must match save exactly, including the four bound integers at the end.
		 */
		public CppTtInfo(ApiDataIO.ApiDataReader r)
		{
			this.ttInd = r.readInt();
			this.id = r.readString();
			this.name = r.readString();
			this.city = r.readString();
			this.urlName = r.readString();
			this.type = r.readInt();
			this.flags = r.readInt();
			this.transferFromId = r.readString();
			// Arguments are evaluated left to right, so each point reads latitude and then
			// longitude, matching the order save writes them.
			LocPoint sw = new LocPoint(r.readInt() / 1e6, r.readInt() / 1e6);
			LocPoint ne = new LocPoint(r.readInt() / 1e6, r.readInt() / 1e6);
			this.locBound = new LocBounds(sw, ne);
		}

		@Override
		public void save(ApiDataIO.ApiDataWriter w, int f)
		{
			w.write(ttInd);
			w.write(id);
			w.write(name);
			w.write(city);
			w.write(urlName);
			w.write(type);
			w.write(flags);
			w.write(transferFromId);
			// Bounds are stored as rounded microdegrees, so a round trip keeps six decimal places.
			// Even 180 degrees is 180000000, which fits in an int.
			w.write((int)Math.round(locBound.getSouthWest().getLatitude() * 1e6));
			w.write((int)Math.round(locBound.getSouthWest().getLongitude() * 1e6));
			w.write((int)Math.round(locBound.getNorthEast().getLatitude() * 1e6));
			w.write((int)Math.round(locBound.getNorthEast().getLongitude() * 1e6));
		}

		/** Index of the timetable in the data file. */
		public int getTtInd()
		{
			return ttInd;
		}

		public String getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		/** The name shown to the user; the data file holds one language. */
		public String getLocalizedName(Context context)
		{
			// The context is not used, and the single stored name is returned.
			return name;
		}

		public String getCity()
		{
			return city;
		}

		public String getUrlName()
		{
			return urlName;
		}

		public int getType()
		{
			return type;
		}

		public int getFlags()
		{
			return flags;
		}

		/** Lower-case id of the timetable this one replaces ("" when none). */
		public String getTransferFromId()
		{
			// Lower-cases with the default locale on every call. A null field would throw a
			// NullPointerException here.
			return transferFromId.toLowerCase();
		}

		public LocBounds getLocBound()
		{
			return locBound;
		}

		public boolean getCanDisableAgencies()
		{
			// For example, flags 3 enables both options, while flags 2 enables only
			// getCanDisableVehicles.
			return (flags & FLAG_CAN_DISABLE_AGENCIES) != 0;
		}

		public boolean getCanDisableVehicles()
		{
			return (flags & FLAG_CAN_DISABLE_VEHICLES) != 0;
		}
	}
}
