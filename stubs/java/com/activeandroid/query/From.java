/*
 * Stand-in for ActiveAndroid's From (not served by any registry): the table and the where clause of
 * a Select or a Delete, whose values are bound as parameters.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> table;
    private final boolean delete;
    private String where;
    private String[] args;

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    public From where(String clause, Object... values) {
        where = clause;
        args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return this;
    }

    /** The rows selected; a Delete returns an empty list. */
    public <T extends Model> List<T> execute() {
        List<T> rows = new ArrayList<T>();
        if (delete) {
            ActiveAndroid.delete(table, where, args);
        } else {
            ActiveAndroid.select(table, where, args, rows);
        }
        return rows;
    }
}
