/*
 * Room database declaration for the products data, exposing five DAO getters and a process-wide
 * singleton. getInstance passes the current instance to buildDatabase, which returns it unchanged
 * unless it is null, so the database is built once until CustomRoomDatabase.closeDatabase clears
 * instance.
 */
package cz.aldetor.cpsk.ids.duk.db;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.room.migration.Migration;

import app.adapter.DelegatingAdapter;
import app.adapter.EventRouter;
import app.adapter.TaggedAdapter;
import app.adapter.TaggedAdapter2;
import app.adapter.TaggedDelegate;
import app.container.BaseTaskHost;
import report.AcraLogWriter;

import java.util.concurrent.locks.ReentrantLock;

abstract public class ProductsDatabase extends CustomRoomDatabase {

    public final static DelegatingAdapter prefsHolder;

    static {
        DelegatingAdapter holder = new DelegatingAdapter(16);
        // The static initialiser reads BaseTaskHost.instance, which must already be set when this
        // class is first loaded. The resulting default SharedPreferences hold the update
        // timestamps.
        holder.preferences = PreferenceManager.getDefaultSharedPreferences(BaseTaskHost.instance.context);
        prefsHolder = holder;
    }

    abstract public TaggedAdapter getProfileDao();

    abstract public TaggedAdapter2 getTranslationDao();

    abstract public TaggedDelegate getAuxDao();

    abstract public EventRouter getTariffDao();

    abstract public DelegatingAdapter getZoneDao();
    public static ProductsDatabase instance;
    public static final ReentrantLock lock = new ReentrantLock();

    public static synchronized ProductsDatabase getInstance(final Context context) {
        return instance = (ProductsDatabase) buildDatabase(context, instance, new Migration[]{}, new AcraLogWriter(24));
    }
}
