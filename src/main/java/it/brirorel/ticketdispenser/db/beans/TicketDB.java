/*
 * Contract naming the ticket table and its columns; DbHelper builds its CREATE statement from
 * these constants and GestioneDB uses them for projections, WHERE clauses and ContentValues keys.
 */
package it.brirorel.ticketdispenser.db.beans;

import android.provider.BaseColumns;

public final class TicketDB {

    // Create a contract class explicitly stating the layout of the schema.
    public TicketDB() {}

    // Defining the format of Ticket table.
    public static abstract class TicketEntry implements BaseColumns{
        public static final String TABLE_NAME = "ticket";
        public static final String COLUMN_WINDOW_ID = "window";
        public static final String COLUMN_CODE = "codice";
        public static final String COLUMN_DATA = "data";
        public static final String COLUMN_SYNC = "sync";
    }


}
