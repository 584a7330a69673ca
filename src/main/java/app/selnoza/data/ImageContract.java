/*
 * Names the images table and the columns that Image reads and writes. _ID repeats the BaseColumns
 * name, and the value Image stores under it is a UUID string.
 */
package app.selnoza.data;

import android.provider.BaseColumns;

public class ImageContract {

    public static abstract class ImageEntry implements BaseColumns {

        public static final String TABLE_NAME = "images";
        public static final String _ID = "_id";
        public static final String USER = "user";
        public static final String FORM_DATA = "formData";
        public static final String FIELD_NAME = "fieldName";
        public static final String FILE_PATH = "filePath";
        public static final String UPDATED_AT = "updatedAt";
        public static final String UPLOADED = "uploaded";
    }
}
