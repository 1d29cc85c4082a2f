/*
 * Function0 that defers DAO construction until invoke runs. It then passes the stored database to
 * a static factory on AppDatabase_Impl.
 */
package cz.welnorex.ads.data.db;

import kotlin.jvm.functions.Function0;

// Creates one of the database's DAOs, chosen by switchIndex.
public final class AppDatabaseDaoInitializer implements Function0 {
    public final int switchIndex;
    public final AppDatabase_Impl database;

    public AppDatabaseDaoInitializer(AppDatabase_Impl impl, int index) {
        this.switchIndex = index;
        this.database = impl;
    }

    @Override 
    public final Object invoke() {
        // Index 0 builds the first DAO. Any other value, negative included, falls to the second,
        // so an unexpected index never fails.
        switch (switchIndex) {
            case 0:
                return AppDatabase_Impl.createFirstDao(database);
            default:
                return AppDatabase_Impl.createSecondDao(database);
        }
    }
}
