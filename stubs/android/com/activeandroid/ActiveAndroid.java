// Stand-in for the ActiveAndroid ORM's com.activeandroid.ActiveAndroid, over the platform's SQLite.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Opens the database named by the {@link Configuration}. Model tables are not registered: each is
 * created (CREATE TABLE IF NOT EXISTS) the first time it is used, see {@link #getDatabase(TableInfo)}.
 */
public final class ActiveAndroid {
    private static SQLiteOpenHelper sHelper;
    private static final Set<String> sCheckedTables = new HashSet<>();

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Configuration configuration) {
        if (sHelper != null) {
            sHelper.close();
        }
        sCheckedTables.clear();
        sHelper = new SQLiteOpenHelper(configuration.getContext(), configuration.getDatabaseName(), null,
                configuration.getDatabaseVersion()) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created on first use.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // No migrations: tables are kept as they are.
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return sHelper.getWritableDatabase();
    }

    /**
     * The database, with the table of the given model created if it is missing.
     */
    public static synchronized SQLiteDatabase getDatabase(TableInfo table) {
        SQLiteDatabase db = getDatabase();
        if (!sCheckedTables.contains(table.getTableName())) {
            db.execSQL(table.getCreateTableSql());
            sCheckedTables.add(table.getTableName());
        }
        return db;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
