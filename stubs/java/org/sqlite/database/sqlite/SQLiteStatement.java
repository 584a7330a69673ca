/*
 * Stand-in for SQLiteStatement of SQLite's own Android bindings (org.sqlite.database, not served by
 * any registry): the members the app calls, handed on to android.database.sqlite.SQLiteStatement.
 */
package org.sqlite.database.sqlite;

public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public long simpleQueryForLong() {
        return statement.simpleQueryForLong();
    }

    public void close() {
        statement.close();
    }
}
