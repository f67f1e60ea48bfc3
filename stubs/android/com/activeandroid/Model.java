// Stand-in for the ActiveAndroid ORM's com.activeandroid.Model: one row of a table, over the platform's SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;

/**
 * Subclasses need a public no-arg constructor (rows are loaded through it) and public
 * {@link com.activeandroid.annotation.Column} fields (see {@link TableInfo}).
 */
public abstract class Model {
    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    /**
     * Inserts the row (first save) or updates it; returns its id.
     */
    public Long save() {
        TableInfo table = TableInfo.get(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        ContentValues values = new ContentValues();
        try {
            for (Field field : table.getFields()) {
                putValue(values, table.getColumnName(field), field.get(this));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (mId == null) {
            mId = db.insertOrThrow("\"" + table.getTableName() + "\"", null, values);
        } else {
            db.update("\"" + table.getTableName() + "\"", values, TableInfo.ID_COLUMN + " = ?",
                    new String[]{mId.toString()});
        }
        return mId;
    }

    public void delete() {
        if (mId == null) {
            return;
        }
        TableInfo table = TableInfo.get(getClass());
        ActiveAndroid.getDatabase(table).delete("\"" + table.getTableName() + "\"",
                TableInfo.ID_COLUMN + " = ?", new String[]{mId.toString()});
    }

    /**
     * Sets the id and the column fields from the current row of the cursor.
     */
    public final void loadFromCursor(Cursor cursor) {
        TableInfo table = TableInfo.get(getClass());
        int idIndex = cursor.getColumnIndex(TableInfo.ID_COLUMN);
        if (idIndex >= 0 && !cursor.isNull(idIndex)) {
            mId = cursor.getLong(idIndex);
        }
        try {
            for (Field field : table.getFields()) {
                int index = cursor.getColumnIndex(table.getColumnName(field));
                if (index < 0) {
                    continue;
                }
                if (field.getType() == long.class) {
                    field.set(this, cursor.getLong(index));
                } else {
                    field.set(this, cursor.getString(index));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putValue(ContentValues values, String column, Object value) {
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Long) {
            values.put(column, (Long) value);
        } else {
            values.put(column, (String) value);
        }
    }
}
