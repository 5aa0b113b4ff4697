/*
 * Contract naming the agency table and its columns as string constants, used by the helper that
 * creates the table and by the class that reads and writes it; _ID comes from BaseColumns.
 */
package it.brirorel.ticketdispenser.db.beans;

import android.provider.BaseColumns;

public final class AgencyDB {
	
    // Create a contract class explicitly stating the layout of the schema.
    public AgencyDB() {}

    // Defining the format of Agency table.
    public static abstract class AgencyEntry implements BaseColumns{
        public static final String TABLE_NAME = "agenzia";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "nome";
        public static final String COLUMN_PIN = "pin";
        public static final String COLUMN_TOKEN = "token";
        public static final String COLUMN_COUNTER_OFFLINE = "counterOff";
    }
}
