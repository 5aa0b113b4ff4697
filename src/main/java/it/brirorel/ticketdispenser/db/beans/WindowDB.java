/*
 * Contract naming the window table and its columns, shared by DbHelper's table creation and by
 * GestioneDB, which sorts windows on the letter column and replaces the table wholesale.
 */
package it.brirorel.ticketdispenser.db.beans;

import android.provider.BaseColumns;

public final class WindowDB {

    // Create a contract class explicitly stating the layout of the schema.
    public WindowDB() {}

    // Defining the format of Window table.
    public static abstract class WindowEntry implements BaseColumns{
        public static final String TABLE_NAME = "window";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_NAME = "nome";
        public static final String COLUMN_INFO = "info";
        public static final String COLUMN_LETTER = "letter";
    }
}
