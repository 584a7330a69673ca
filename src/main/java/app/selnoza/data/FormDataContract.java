/*
 * Names the formdatas table and its nineteen columns, which FormData reads from a cursor and
 * writes in toContentValues. BrokenFormDataContract repeats these names and adds two columns of
 * its own.
 */
package app.selnoza.data;

import android.provider.BaseColumns;

public class FormDataContract
{
    /* Inner class that defines the table contents */
    public static abstract class FormDataEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "formdatas";

        /**
         * FormData puts its string record id into this column.
         */
        public static final String _ID = "_id";
        public static final String USER = "user";
        public static final String FORM_TYPE = "formType";
        public static final String DATA = "data";
        public static final String CURRENT_DATA = "currentData";
        public static final String UPDATED_AT = "updatedAt";
        public static final String CODE = "code";
        /**
         * The PRIMARY and SECONDARY constants map to columns named primaryField and
         * secondaryField.
         */
        public static final String PRIMARY = "primaryField";
        public static final String SECONDARY = "secondaryField";
        public static final String TEXT_INDEX = "textIndex";
        public static final String STATUS = "status";
        public static final String PRIORITY = "priority";
        public static final String PLANNED = "planned";
        public static final String DOWNLOAD = "download";
        public static final String SYNC = "sync";
        public static final String VIEWED = "viewed";
        public static final String CREATED = "created";
        public static final String PRIMARY_INDEX = "primaryIndex";
        public static final String SECONDARY_INDEX = "secondaryIndex";
    }
}
