/*
 * Builds the local SQLite schema of three tables (agency, ticket and window) from the contract
 * constants, and rebuilds it whenever the stored version differs. Android calls onCreate the first
 * time the database file is opened, and onUpgrade or onDowngrade when DATABASE_VERSION differs
 * from the file's version. Both upgrade and downgrade drop every table and recreate it, so stored
 * rows are not kept. Every non-_ID column is declared TEXT, so counters, flags and dates are
 * stored and compared as strings.
 */
package it.brirorel.ticketdispenser.db.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.brirorel.ticketdispenser.db.beans.AgencyDB;
import it.brirorel.ticketdispenser.db.beans.TicketDB;
import it.brirorel.ticketdispenser.db.beans.WindowDB;
import it.brirorel.ticketdispenser.util.logger.MyLogger;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * Changing this number makes the next open run onUpgrade or onDowngrade, which empties all
     * three tables.
     */
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "TicketDispenser.db";

    private static final String TEXT_TYPE = " TEXT";
    private static final String COMMA_SEP = ",";
    /**
     * _ID is INTEGER PRIMARY KEY, an alias of SQLite's rowid, so inserts get it assigned
     * automatically; the separate id column is plain text and carries no uniqueness rule.
     */
    private static final String SQL_AGENCY_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + AgencyDB.AgencyEntry.TABLE_NAME + " (" +
                    AgencyDB.AgencyEntry._ID + " INTEGER PRIMARY KEY," +
                    AgencyDB.AgencyEntry.COLUMN_ID + TEXT_TYPE + COMMA_SEP +
                    AgencyDB.AgencyEntry.COLUMN_NAME + TEXT_TYPE + COMMA_SEP +
                    AgencyDB.AgencyEntry.COLUMN_PIN + TEXT_TYPE + COMMA_SEP +
                    AgencyDB.AgencyEntry.COLUMN_TOKEN + TEXT_TYPE + COMMA_SEP +
                    AgencyDB.AgencyEntry.COLUMN_COUNTER_OFFLINE + TEXT_TYPE +
                    ")";

    private static final String SQL_TICKET_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TicketDB.TicketEntry.TABLE_NAME + " (" +
                    TicketDB.TicketEntry._ID + " INTEGER PRIMARY KEY," +
                    TicketDB.TicketEntry.COLUMN_WINDOW_ID + TEXT_TYPE + COMMA_SEP +
                    TicketDB.TicketEntry.COLUMN_CODE + TEXT_TYPE + COMMA_SEP +
                    TicketDB.TicketEntry.COLUMN_DATA + TEXT_TYPE + COMMA_SEP +
                    TicketDB.TicketEntry.COLUMN_SYNC + TEXT_TYPE +
                    ")";

    private static final String SQL_WINDOW_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + WindowDB.WindowEntry.TABLE_NAME + " (" +
                    WindowDB.WindowEntry._ID + " INTEGER PRIMARY KEY," +
                    WindowDB.WindowEntry.COLUMN_ID + TEXT_TYPE + COMMA_SEP +
                    WindowDB.WindowEntry.COLUMN_NAME + TEXT_TYPE + COMMA_SEP +
                    WindowDB.WindowEntry.COLUMN_INFO + TEXT_TYPE + COMMA_SEP +
                    WindowDB.WindowEntry.COLUMN_LETTER + TEXT_TYPE +
                    ")";

    /**
     * IF EXISTS lets these drops run without error on a database where a table was never created.
     */
    private static final String SQL_DELETE_AGENCY_ENTRIES =
            "DROP TABLE IF EXISTS " + AgencyDB.AgencyEntry.TABLE_NAME;

    private static final String SQL_DELETE_TICKET_ENTRIES =
            "DROP TABLE IF EXISTS " + TicketDB.TicketEntry.TABLE_NAME;

    private static final String SQL_DELETE_WINDOW_ENTRIES =
            "DROP TABLE IF EXISTS " + WindowDB.WindowEntry.TABLE_NAME;

    public DbHelper(Context context) {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        MyLogger.info("DbHelber","onCreate","avvio onCreate");
        // IF NOT EXISTS in each statement means running onCreate again on an existing database, as
        // onUpgrade does after its drops, cannot fail on a table already present.
        db.execSQL(SQL_AGENCY_CREATE_ENTRIES);
        db.execSQL(SQL_TICKET_CREATE_ENTRIES);
        db.execSQL(SQL_WINDOW_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MyLogger.info("DbHelber","onUpgrade","avvio onUpgrade");
        db.execSQL(SQL_DELETE_AGENCY_ENTRIES);
        db.execSQL(SQL_DELETE_TICKET_ENTRIES);
        db.execSQL(SQL_DELETE_WINDOW_ENTRIES);
        onCreate(db);
    }
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MyLogger.info("DbHelber","onDowngrade","avvio onDowngrade");
        onUpgrade(db, oldVersion, newVersion);
    }
}
