/*
 * Names the devicemessages table and the ten columns that DeviceMessage reads from a cursor and
 * writes in toContentValues.
 */
package app.selnoza.data;

import android.provider.BaseColumns;

public class DeviceMessageContract
{
    /* Inner class that defines the table contents */
    public static abstract class DeviceMessageEntry implements BaseColumns
    {
        public static final String TABLE_NAME = "devicemessages";

        public static final String _ID = "_id";
        public static final String USER = "user";
        public static final String TYPE = "type";
        public static final String FORM_TYPE = "formType";
        public static final String FORM_DATA_ID = "formDataId";
        public static final String CODE = "code";
        public static final String CREATED_AT = "createdAt";
        public static final String PROCESSED = "processed";

        /**
         * These two columns have no payload key; DeviceMessage stores -1 in them until they are
         * set.
         */
        public static final String USER_ID = "userId";
        public static final String FORM_TYPE_ID = "formTypeId";
    }
}
