/*
 * Static, class-synchronized helpers that manage the files behind the Products SQLite database: a
 * prepacked copy from assets, the live file Room builds from it, and newer and old copies swapped
 * during an update. copyPrepackedIfOutdated compares a stored update timestamp with a built-in one
 * and recopies the asset when the stored one is older. migrateFiles promotes a newer file to
 * prepacked, keeping the previous one as old until the new one passes an integrity check, and
 * restoreOldDatabase moves old back. Closing the database clears ProductsDatabase.instance, so the
 * next getInstance builds a fresh one.
 */
package cz.aldetor.cpsk.ids.duk.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;

import app.adapter.DelegatingAdapter;
import app.log.CommonUtils;
import report.AcraLogWriter;

import cz.aldetor.cpsk.common.CustomApplication;

import db.products.schema.SchemaMigrationCallback;
import tickets.TicketUtils;

import java.io.File;
import java.util.Arrays;

public abstract class CustomRoomDatabase extends RoomDatabase {
    public static final int STATE_NEUTRAL = 0;

    public static synchronized boolean fileExists(final File file) {
        return file != null && file.exists();
    }

    public static synchronized void deleteFileIfExists(final File file) {
        if (fileExists(file)) {
            file.getName();
            file.delete();
        }
    }

    /**
     * Closing comes first so no open handle remains on the files that are deleted next.
     */
    public static synchronized void resetDatabase(final CustomApplication app, final RoomDatabase db, final DelegatingAdapter delegatingAdapter) {
        closeDatabase(db, delegatingAdapter);
        deleteAllDatabaseFiles(app);
    }

    public static synchronized void closeDatabase(final RoomDatabase db, final DelegatingAdapter delegatingAdapter) {
        if (db != null) {
            db.close();
            // buildDatabase builds only when given null, so clearing the singleton forces the next
            // ProductsDatabase.getInstance to create a new Room database.
            ProductsDatabase.instance = null;
        }
    }

    public static synchronized void deleteAllDatabaseFiles(final CustomApplication app) {
        // Besides the main file, the WAL and shared-memory companions and every staging copy are
        // removed, so no stale piece survives a reset.
        app.deleteDatabase("Products.sqlite");
        deleteFileIfExists(app.getDatabasePath("Products.sqlite-wal"));
        deleteFileIfExists(app.getDatabasePath("Products.sqlite-shm"));
        deleteFileIfExists(app.getDatabasePath("Products.newer.sqlite"));
        deleteFileIfExists(app.getDatabasePath("Products.prepacked.sqlite"));
        deleteFileIfExists(app.getDatabasePath("Products.old.sqlite"));
        deleteFileIfExists(app.getDatabasePath("Products.incomplete.sqlite"));
    }

    public static synchronized void copyPrepackedIfOutdated(final CustomApplication app, final ProductsDatabase db, final DelegatingAdapter delegatingAdapter) {
        final File dbFile = app.getDatabasePath("Products.sqlite");
        // A missing preference defaults to 1 ms, which is 0 s, so it always counts as outdated; a
        // stored 1790064067349 ms becomes 1790064067 s, which is not less than the build value, so
        // nothing is copied.
        final long currentDbTimestamp = ((SharedPreferences) delegatingAdapter.preferences).getLong("SHARED_PREFS_DUK_LAST_DB_UPDATE", 1L) / 1000L;  // Timestamp is stored in milliseconds, but we need it in seconds
        if (!dbFile.exists() || currentDbTimestamp < 1790064067L) {
            String.format("Copy database %s from assets, exist: %b, timestamp: %d, build: %d", "Products", dbFile.exists(), currentDbTimestamp, 1790064067L);
            resetDatabase(app, db, delegatingAdapter);
            TicketUtils.copyAsset(app, "databases/Products.prepacked.sqlite");
            // The value being replaced is kept under the _OLD key before the current key is set to
            // the build value, so restoreOldDatabase can put it back.
            final long newTimestampMillis = ((SharedPreferences) delegatingAdapter.preferences).getLong("SHARED_PREFS_DUK_LAST_DB_UPDATE", 1790064067349L);
            ((SharedPreferences) delegatingAdapter.preferences).edit().putLong("SHARED_PREFS_DUK_LAST_DB_UPDATE_OLD", newTimestampMillis).putLong("SHARED_PREFS_DUK_LAST_DB_UPDATE", 1790064067349L).apply();
        }
    }

    /**
     * Returns the given database unchanged when it is not null. Otherwise it builds a Room
     * database named Products.sqlite with the given migrations, prepopulated from
     * Products.prepacked.sqlite in the database directory when the file has to be created.
     */
    public static synchronized RoomDatabase buildDatabase(final Context context, final ProductsDatabase db, final Migration[] migrations, final AcraLogWriter acraLogWriter) {
        if (db == null) {
            SchemaMigrationCallback migrationCallback = new SchemaMigrationCallback(acraLogWriter);
            return Room.databaseBuilder(context.getApplicationContext(), ProductsDatabase.class, "Products.sqlite")
                    .addMigrations(migrations)
                    .createFromFile(context.getDatabasePath("Products.prepacked.sqlite"), migrationCallback)
                    .build();
        }
        return db;
    }

    /**
     * Does nothing unless a newer file exists. It then closes and deletes the live database, moves
     * prepacked to old and newer to prepacked. When the first rename fails nothing else happens
     * and the newer file stays; when the second fails the database is initialised again.
     */
    public static synchronized void migrateFiles(final Context context, final ProductsDatabase db, final DelegatingAdapter delegatingAdapter) {
        final File fileNewer = context.getDatabasePath("Products.newer.sqlite");
        if (fileExists(fileNewer)) {
            closeDatabase(db, delegatingAdapter);
            context.deleteDatabase("Products.sqlite");
            deleteFileIfExists(context.getDatabasePath("Products.sqlite-wal"));
            deleteFileIfExists(context.getDatabasePath("Products.sqlite-shm"));
            boolean result = renameDatabaseFile(context, "Products.prepacked.sqlite", "Products.old.sqlite");
            if (result) {
                result = renameDatabaseFile(context, "Products.newer.sqlite", "Products.prepacked.sqlite");
                if (result) {
                    // The newer file now takes the place of the prepacked one; check that it opens cleanly
                    if (isDatabaseHealthy(ProductsDatabase.getInstance(context))) {
                        deleteFileIfExists(context.getDatabasePath("Products.old.sqlite"));
                    } else {
                        // ... if it does not, delete the migrated file and re-initialize
                        deleteFileIfExists(context.getDatabasePath("Products.prepacked.sqlite"));
                        DelegatingAdapter.initDatabase(context);
                    }
                } else {
                    DelegatingAdapter.initDatabase(context);
                }
            }
        }
    }

    /**
     * Returns false when the source file is absent or File.renameTo fails.
     */
    public static synchronized boolean renameDatabaseFile(Context context, String oldName, String newName) {
        final File fileOld = context.getDatabasePath(oldName);
        boolean result = false;

        if (fileExists(fileOld)) {
            result = fileOld.renameTo(context.getDatabasePath(newName));
        }

        String.format("Renaming file: %s, to: %s, result: %b", oldName, newName, result);
        return result;
    }

    /**
     * Opens the database if needed and returns true only when a writable database is obtained and
     * SQLite's integrity check passes. A null database or an SQLiteException gives false, the
     * latter after a report; other exceptions propagate.
     */
    public static synchronized boolean isDatabaseHealthy(ProductsDatabase db) {
        try {
            if (db != null) {
                if (!db.isOpen())
                    db.getOpenHelper().getWritableDatabase();

                return (db.getOpenHelper().getWritableDatabase() != null
                        && db.getOpenHelper().getWritableDatabase().isDatabaseIntegrityOk());
            }
        } catch (SQLiteException e) {
            CommonUtils.reportError("DUK DB", "Database corrupted, revert to old should proceed...");
        }
        return false;
    }

    /**
     * After a successful rename the timestamps swap back: the current key takes the saved _OLD
     * value and _OLD is reset to the build value.
     */
    public static synchronized void restoreOldDatabase(final Context context, final ProductsDatabase db, final DelegatingAdapter delegatingAdapter) {
        closeDatabase(db, delegatingAdapter);
        final boolean result = renameDatabaseFile(context, "Products.old.sqlite", "Products.prepacked.sqlite");

        if (result) {
            final long oldTimestamp = ((SharedPreferences) delegatingAdapter.preferences).getLong("SHARED_PREFS_DUK_LAST_DB_UPDATE_OLD", 1790064067349L);
            ((SharedPreferences) delegatingAdapter.preferences).edit().putLong("SHARED_PREFS_DUK_LAST_DB_UPDATE_OLD", 1790064067349L).putLong("SHARED_PREFS_DUK_LAST_DB_UPDATE", oldTimestamp).apply();
            Arrays.toString(context.databaseList());
        }
    }
}
