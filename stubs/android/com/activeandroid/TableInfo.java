// Stand-in for ActiveAndroid's com.activeandroid.TableInfo: a model class's table and columns.
package com.activeandroid;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table name from {@link Table#name()} (else the class's simple name); columns are the public
 * fields annotated with {@link Column}, named after the field. Column types: String (TEXT) and
 * long (INTEGER). Every table also has an "Id INTEGER PRIMARY KEY AUTOINCREMENT" column.
 */
public final class TableInfo {
    public static final String ID_COLUMN = "Id";

    private static final Map<Class<?>, TableInfo> sCache = new HashMap<>();

    private final String mTableName;
    private final List<Field> mFields;

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        mTableName = table != null ? table.name() : type.getSimpleName();
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                sqlType(field.getType()); // rejects unsupported types early
                fields.add(field);
            }
        }
        mFields = Collections.unmodifiableList(fields);
    }

    public static synchronized TableInfo get(Class<? extends Model> type) {
        TableInfo info = sCache.get(type);
        if (info == null) {
            info = new TableInfo(type);
            sCache.put(type, info);
        }
        return info;
    }

    public String getTableName() {
        return mTableName;
    }

    public List<Field> getFields() {
        return mFields;
    }

    public String getColumnName(Field field) {
        return field.getName();
    }

    String getCreateTableSql() {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(mTableName)
                .append("\" (\"").append(ID_COLUMN).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : mFields) {
            sql.append(", \"").append(getColumnName(field)).append("\" ").append(sqlType(field.getType()));
        }
        return sql.append(")").toString();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == long.class) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type: " + type.getName());
    }
}
