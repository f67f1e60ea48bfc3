// Stand-in for ActiveAndroid's com.activeandroid.query.From: the WHERE/ORDER BY part of a Select or Delete.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Values are always bound as parameters ("?" in the clause), converted to strings. Several
 * where() calls are joined with AND.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<String> mArgs = new ArrayList<>();
    private String mOrderBy;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        if (mWhere.length() > 0) {
            mWhere.append(" AND ");
        }
        mWhere.append('(').append(clause).append(')');
        if (args != null) {
            for (Object arg : args) {
                mArgs.add(String.valueOf(arg));
            }
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * Select: the matching rows as model objects. Delete: deletes the matching rows and returns
     * an empty list.
     */
    public <T extends Model> List<T> execute() {
        TableInfo table = TableInfo.get(mType);
        // ActiveAndroid creates every model table when the database is first created, whereas this
        // stub creates the table here, on first use.
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        List<T> result = new ArrayList<>();
        // ActiveAndroid's execute() returns null for a Delete, whereas this stub returns the empty
        // list.
        if (mDelete) {
            db.delete(quotedTable(table), whereOrNull(), argsOrNull());
            return result;
        }
        Cursor cursor = db.query(quotedTable(table), null, whereOrNull(), argsOrNull(), null, null, mOrderBy);
        try {
            while (cursor.moveToNext()) {
                @SuppressWarnings("unchecked")
                T model = (T) mType.getConstructor().newInstance();
                model.loadFromCursor(cursor);
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + mType.getName(), e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Number of matching rows.
     */
    public int count() {
        TableInfo table = TableInfo.get(mType);
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        String sql = "SELECT COUNT(*) FROM " + quotedTable(table) + (mWhere.length() > 0 ? " WHERE " + mWhere : "");
        Cursor cursor = db.rawQuery(sql, argsOrNull());
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private String whereOrNull() {
        return mWhere.length() > 0 ? mWhere.toString() : null;
    }

    private String[] argsOrNull() {
        return mArgs.isEmpty() ? null : mArgs.toArray(new String[0]);
    }

    private static String quotedTable(TableInfo table) {
        return "\"" + table.getTableName() + "\"";
    }
}
