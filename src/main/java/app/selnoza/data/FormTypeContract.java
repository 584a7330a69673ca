/*
 * Names the formtypes table and its columns. FormType uses these names as cursor columns and, for
 * most of them, as the keys of the server JSON it is built from. The _ID column comes from
 * BaseColumns.
 */
package app.selnoza.data;

import android.provider.BaseColumns;

public class FormTypeContract {

    public static abstract class FormTypeEntry implements BaseColumns {

        public static final String TABLE_NAME = "formtypes";
        public static final String USER = "user";
        public static final String HARDNAME = "hardname";
        public static final String NAME = "name";
        public static final String SINGULAR = "singular";
        public static final String ICON = "icon";
        public static final String TASK = "task";
        public static final String MONODOC = "monodoc";
        public static final String TEMPLATE = "template";
        public static final String CREATION = "creation";
        public static final String EDIT = "edit";
        /**
         * The JSON constructor reads this flag under the key delete, not under this name.
         */
        public static final String DELETE = "deletion";
        public static final String SCRIPT = "script";
        public static final String FIELDS = "fields";
        public static final String PRIMARY = "primaryField";
        public static final String PRIMARY_TYPE = "primaryFieldType";
        public static final String SECONDARY = "secondaryField";
        public static final String SECONDARY_TYPE = "secondaryFieldType";

    }
}
