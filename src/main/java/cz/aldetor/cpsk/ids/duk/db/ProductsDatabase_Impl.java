/*
 * Room's concrete database class for ProductsDatabase. It builds the SQLite open helper from the
 * schema delegate and identity hashes, and tells the invalidation tracker which five tables to
 * watch. It can empty those tables in one transaction and lazily creates one instance of each DAO.
 * Each DAO getter uses double-checked locking on a volatile field, so concurrent callers receive
 * the same object.
 */
package cz.aldetor.cpsk.ids.duk.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.adapter.DelegatingAdapter;
import app.adapter.EventRouter;
import app.adapter.TaggedAdapter;
import app.adapter.TaggedAdapter2;
import app.adapter.TaggedDelegate;

import db.products.schema.ProductsSchemaDelegate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProductsDatabase_Impl extends ProductsDatabase {
    // The DAO fields are volatile so the unlocked first read in each getter sees a fully
    // constructed object published by another thread.
    public volatile TaggedAdapter profileDao;

    public volatile TaggedAdapter2 allowedSuperZoneDao;

    public volatile TaggedDelegate auxDao;

    public volatile EventRouter tariffDao;

    public volatile DelegatingAdapter zoneDao;

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // RoomOpenHelper compares these hashes with the one recorded in the opened file, so a file
        // with a different schema is rejected when opened.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new ProductsSchemaDelegate(this), "489eef3c31d06903e07d1187107a0d07", "970dcd589e32417ecfec53e6efc83b9e");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        // The helper comes from the configured factory and uses the configuration's database name.
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    // Accessors of RoomDatabase's protected state for ProductsSchemaDelegate (another package).
    public static List<? extends Callback> getDropCallbacksForCheck(ProductsDatabase_Impl db) {
        // All nine accessors return the same mCallbacks list, whatever their name says.
        return db.mCallbacks;
    }

    public static List<? extends Callback> getDropCallbacksForSize(ProductsDatabase_Impl db) {
        return db.mCallbacks;
    }

    public static List<? extends Callback> getDropCallbacksForItem(ProductsDatabase_Impl db) {
        return db.mCallbacks;
    }

    public static List<? extends Callback> getCreateCallbacksForCheck(ProductsDatabase_Impl db) {
        return db.mCallbacks;
    }

    public static List<? extends Callback> getCreateCallbacksForSize(ProductsDatabase_Impl db) {
        return db.mCallbacks;
    }

    public static List<? extends Callback> getCreateCallbacksForItem(ProductsDatabase_Impl db) {
        return db.mCallbacks;
    }

    public static List<? extends Callback> getOpenCallbacksForCheck(ProductsDatabase_Impl db) {
        return db.mCallbacks;
    }

    public static List<? extends Callback> getOpenCallbacksForSize(ProductsDatabase_Impl db) {
        return db.mCallbacks;
    }

    public static List<? extends Callback> getOpenCallbacksForItem(ProductsDatabase_Impl db) {
        return db.mCallbacks;
    }

    public static void internalSetDatabase(ProductsDatabase_Impl db, SupportSQLiteDatabase database) {
        db.mDatabase = database;
    }

    @Override
    public void internalInitInvalidationTracker(SupportSQLiteDatabase db) {
        super.internalInitInvalidationTracker(db);
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // The shadow-table and view maps are empty, so only these five table names are tracked for
        // change notifications.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "allowed_super_zones","customer_profile_translation","tariff","zone","tariff_profile");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread, unless the database was configured to allow that.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All five deletes share one transaction, so a failure part way rolls back every
            // table.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `allowed_super_zones`");
            _db.execSQL("DELETE FROM `customer_profile_translation`");
            _db.execSQL("DELETE FROM `tariff`");
            _db.execSQL("DELETE FROM `zone`");
            _db.execSQL("DELETE FROM `tariff_profile`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Once the transaction has ended, the WAL is checkpointed, then VACUUM runs only
            // outside any enclosing transaction, because SQLite refuses VACUUM inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO class is registered with an empty list, meaning none requires a type converter.
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(TaggedAdapter2.class, Collections.emptyList());
        _typeConvertersMap.put(TaggedDelegate.class, Collections.emptyList());
        _typeConvertersMap.put(EventRouter.class, Collections.emptyList());
        _typeConvertersMap.put(DelegatingAdapter.class, Collections.emptyList());
        _typeConvertersMap.put(TaggedAdapter.class, Collections.emptyList());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        // No auto-migration specs are needed, and getAutoMigrations below returns an empty list.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(
            Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        return Arrays.asList();
    }

    @Override
    public TaggedAdapter getProfileDao() {
        // Fast path without locking; the check is repeated inside the lock because another thread
        // may have created the DAO in between.
        if (profileDao != null) {
            return profileDao;
        } else {
            synchronized(this) {
                if(profileDao == null) {
                    profileDao = new TaggedAdapter(this, 0);
                }
                return profileDao;
            }
        }
    }

    @Override
    public TaggedAdapter2 getTranslationDao() {
        // This getter stores its DAO in the field named allowedSuperZoneDao.
        if (allowedSuperZoneDao != null) {
            return allowedSuperZoneDao;
        } else {
            synchronized(this) {
                if(allowedSuperZoneDao == null) {
                    allowedSuperZoneDao = new TaggedAdapter2(this, 0);
                }
                return allowedSuperZoneDao;
            }
        }
    }

    @Override
    public TaggedDelegate getAuxDao() {
        if (auxDao != null) {
            return auxDao;
        } else {
            synchronized(this) {
                if(auxDao == null) {
                    auxDao = new TaggedDelegate(this, 0);
                }
                return auxDao;
            }
        }
    }

    @Override
    public EventRouter getTariffDao() {
        if (tariffDao != null) {
            return tariffDao;
        } else {
            synchronized(this) {
                if(tariffDao == null) {
                    tariffDao = new EventRouter(this, 0);
                }
                return tariffDao;
            }
        }
    }

    @Override
    public DelegatingAdapter getZoneDao() {
        if (zoneDao != null) {
            return zoneDao;
        } else {
            synchronized(this) {
                if(zoneDao == null) {
                    zoneDao = new DelegatingAdapter(this, 0);
                }
                return zoneDao;
            }
        }
    }
}
