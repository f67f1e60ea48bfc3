// Stand-in for ActiveAndroid's com.activeandroid.query.Delete: new Delete().from(Model.class)...
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
