/* Stand-in for the sqliteX native library of SQLite's Android bindings: empty, so that
   SelnozaDbHelper's System.loadLibrary("sqliteX") succeeds; the work is done by the Java stand-in
   in stubs/java/org/sqlite/database/sqlite, which hands on to android.database.sqlite. */
