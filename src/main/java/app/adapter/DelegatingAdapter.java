package app.adapter;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import app.favorites.FjParamsStore;
import app.log.DataStreamable;
import cz.aldetor.cpsk.cpp.AlgTask;
import cz.aldetor.cpsk.cpp.CppNatObjects;
import cz.aldetor.cpsk.cpp.CppTtAlg;
import cz.aldetor.cpsk.cpp.GetAcMapObjectsTask;
import cz.aldetor.cpsk.db.FjParamsDb;
import cz.aldetor.cpsk.ids.duk.db.CustomRoomDatabase;
import cz.aldetor.cpsk.ids.duk.db.ProductsDatabase;
import cz.aldetor.cpsk.ids.duk.models.Zone;
import cz.aldetor.cpsk.lib.base.ApiDataIO;
import cz.aldetor.cpsk.lib.task.TaskErrors;

/**
 * Shared holder: kind selects the role and target is the object it acts on. Kind 5 is the
 * vehicle list click target of PlacesBgActivity, kind 10 holds a passenger line for the reduction
 * dialog, kind 12 saves and loads FjParamsStore, kind 16 holds the preferences of the products
 * database, and an AcMapObjects param runs its search through runWithAlg.
 */
public final class DelegatingAdapter implements DataStreamable, AlgTask
{
	public final int kind;
	public final Object target;
	public Object preferences;

	public DelegatingAdapter(Object target, int kind)
	{
		this.kind = kind;
		this.target = target;
	}

	public DelegatingAdapter(int kind)
	{
		this.kind = kind;
		this.target = null;
	}

	/**
	 * Puts the previous prepacked products database back when a newer one could not be taken.
	 */
	public static void initDatabase(Context context)
	{
		CustomRoomDatabase.restoreOldDatabase(context, ProductsDatabase.instance, ProductsDatabase.prefsHolder);
	}

	/**
	 * The zone DAO of the products database (kind 0, target the database): the zone with this id,
	 * or null when the zone table has none.
	 */
	public Zone queryZone(int id)
	{
		final RoomSQLiteQuery stmt = RoomSQLiteQuery.acquire("SELECT * FROM zone WHERE id = ?", 1);
		stmt.bindLong(1, id);
		final RoomDatabase db = (RoomDatabase) target;
		db.assertNotSuspendingTransaction();
		final Cursor cursor = db.query(stmt, null);
		try
		{
			if (!cursor.moveToFirst())
				return null;
			return new Zone(cursor.getInt(cursor.getColumnIndexOrThrow("id")), cursor.getString(cursor.getColumnIndexOrThrow("name")),
					cursor.getInt(cursor.getColumnIndexOrThrow("super_zone_id")), cursor.getInt(cursor.getColumnIndexOrThrow("is_city_zone")) != 0,
					cursor.getInt(cursor.getColumnIndexOrThrow("deleted")) != 0);
		}
		finally
		{
			cursor.close();
			stmt.release();
		}
	}

	@Override
	public Object runWithAlg(CppTtAlg alg) throws TaskErrors.TaskException
	{
		return CppNatObjects.CppDisposer.runThrows(new GetAcMapObjectsTask(this, alg));
	}

	@Override
	public void init()
	{
		FjParamsStore store = (FjParamsStore) target;
		store.favorites = ImmutableList.of();
		store.history = ImmutableList.of();
		store.paramsByName = ImmutableMap.of();
	}

	@Override
	public void writeData(ApiDataIO.ApiDataOutputStreamWrp stream)
	{
		FjParamsStore store = (FjParamsStore) target;
		// Written in the order readData expects: favourites, history, then the named params.
		stream.write(store.favorites, 0);
		stream.write(store.history, 0);
		stream.write(store.paramsByName.size());
		for (Object o : store.paramsByName.entrySet())
		{
			Map.Entry entry = (Map.Entry) o;
			stream.write((String) entry.getKey());
			stream.write((FjParamsDb.FjExtParam) entry.getValue(), 0);
		}
	}

	@Override
	public void readData(ApiDataIO.ApiDataInputStreamWrp stream)
	{
		FjParamsStore store = (FjParamsStore) target;
		store.favorites = stream.readImmutableList(FjParamsDb.FjParam.CREATOR);
		store.history = stream.readImmutableList(FjParamsDb.FjParam.CREATOR);
		int count = stream.readInt();
		HashMap<String, FjParamsDb.FjExtParam> params = new HashMap<>();
		for (int i = 0; i < count; i++)
		{
			String name = stream.readString();
			params.put(name, stream.readObject(FjParamsDb.FjExtParam.CREATOR));
		}
		store.paramsByName = ImmutableMap.copyOf(params);
	}
}
