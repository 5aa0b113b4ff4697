/*
 * Wraps the local SQLite database in a process-wide singleton that stores agency credentials,
 * issued tickets and the window list, handing data back as '#'-joined strings. getInstance must be
 * called first with a Context; it opens the database through DbHelper once and keeps the helper
 * and both handles in static fields that every instance method reads. Reads catch failures and
 * return null, while writes log and rethrow a DBException. Ticket lookups filter by window and
 * sync flag, windows are replaced as a whole set, and reset drops and recreates every table.
 */
package it.brirorel.ticketdispenser.db.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import it.brirorel.ticketdispenser.db.beans.AgencyDB;
import it.brirorel.ticketdispenser.db.beans.TicketDB;
import it.brirorel.ticketdispenser.db.beans.WindowDB;
import it.brirorel.ticketdispenser.exception.Database.DBException;
import it.brirorel.ticketdispenser.util.bean.Window;
import it.brirorel.ticketdispenser.util.logger.MyLogger;

import java.util.ArrayList;
import java.util.List;

public class GestioneDB {
    /**
     * Static state filled only by the private constructor; all methods assume these are non-null,
     * which holds once getInstance has returned.
     */
    private static GestioneDB instance = null;
    private static DbHelper helper = null;
    private static SQLiteDatabase databaseWrite = null;
    private static SQLiteDatabase databaseRead = null;

    /**
     * Opening both handles here creates the schema through DbHelper.onCreate on first run. Any
     * failure, including a schema error, is logged and turned into a DBException, which leaves
     * instance null so a later getInstance call tries again.
     */
    private GestioneDB(Context context) throws DBException {
        try{
            MyLogger.info("GestioneDB","costruttore","Inizializzazione di GestioneDB e creazione del database");
            helper = new DbHelper(context);
            databaseWrite = helper.getWritableDatabase();
            databaseRead = helper.getReadableDatabase();
        }catch (Exception ex){
            MyLogger.error("GestioneDB","costruttore","Errore nella creazione di GestioneDB [errore]:["+ex.getMessage()+"]");
            throw new DBException("Errore nella creazione di GestioneDB [errore]:["+ex.getMessage()+"]");
        }
    }

    /**
     * Synchronized so two threads cannot build two instances; the Context is used only on the
     * first successful call and ignored afterwards.
     */
    public static synchronized GestioneDB getInstance(Context context) throws DBException {
        if(instance == null) {
            MyLogger.info("GestioneDB","getInstance","creo una nuova istanza");
            instance = new GestioneDB(context);
        }
        MyLogger.info("GestioneDB","getInstance","ritorno l'istanza");
        return instance;
    }

    /**
     * Returns the newest agency row as id#nome#pin#counterOff; for example, a row with id 7, nome
     * Sede, pin 1234 and counterOff 0 gives 7#Sede#1234#0. The token is not in the projection and
     * is never returned, and a null column appears as the text null in the result.
     */
    public String getAgency() throws DBException{
        MyLogger.info("GestioneDB","getAgency","avvio metodo");
        try {
            // Specifica quali column ho bisogno
            String[] projection = {
                    AgencyDB.AgencyEntry._ID,
                    AgencyDB.AgencyEntry.COLUMN_ID,
                    AgencyDB.AgencyEntry.COLUMN_NAME,
                    AgencyDB.AgencyEntry.COLUMN_PIN,
                    AgencyDB.AgencyEntry.COLUMN_COUNTER_OFFLINE
            };
            // Ritorno l'agenzia con l'id più recente
            String sortOrder =
                    AgencyDB.AgencyEntry._ID + " DESC";

            MyLogger.info("GestioneDB", "getAcency",
                          "Eseguo la query");
            // Without a WHERE clause the query returns all agency rows; sorting by _ID descending
            // puts the last inserted first, and that is the only row read.
            Cursor c = databaseRead.query(
                    AgencyDB.AgencyEntry.TABLE_NAME,  // The table to query
                    projection,                               // The columns to return
                    null,                                // The columns for the WHERE clause
                    null,                            // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    sortOrder                                 // The sort order
            );
            // moveToFirst returns false on an empty table; the getString call that follows then
            // throws, and the catch turns that into a null return, so null means either no agency
            // or a read error.
            c.moveToFirst();

            String id = c.getString(
                    c.getColumnIndexOrThrow(AgencyDB.AgencyEntry.COLUMN_ID)
            );

            String nome = c.getString(
                    c.getColumnIndexOrThrow(AgencyDB.AgencyEntry.COLUMN_NAME)
            );

            String pin = c.getString(
                    c.getColumnIndexOrThrow(AgencyDB.AgencyEntry.COLUMN_PIN)
            );

            String counter = c.getString(
                    c.getColumnIndexOrThrow(AgencyDB.AgencyEntry.COLUMN_COUNTER_OFFLINE)
            );
            c.close();

            return id+"#"+nome+"#"+pin+"#"+counter;
        }catch (Exception ex){
            MyLogger.error("GestioneDB", "getAgency",
                    "Errore nel recuperare l'agenzia dal db [eccezione]:["+ex.getMessage()+"]");
            return null;
        }
    }

    /**
     * Adds a new agency row rather than replacing one, so repeated calls accumulate rows and
     * getAgency reads the last one inserted. insert returns the new rowid or -1 on failure, and
     * the comparison with zero maps that to true or false; exceptions become a DBException.
     */
    public boolean inserisciAgenzia(String id,String nome, String pin, String token, String counter) throws DBException{
        try{
            MyLogger.info("GestioneDB","inserisciAgenzia","avvio metodo con [id]:["+id+"] [nome]:["+nome+"] [pin]:[***] [token]:[***] [counter]:["+counter+"] ");
            ContentValues values = new ContentValues();

            MyLogger.info("GestioneDB","inserisciAgenzia","setto i valori");

            values.put(AgencyDB.AgencyEntry.COLUMN_ID,id);
            values.put(AgencyDB.AgencyEntry.COLUMN_NAME,nome);
            values.put(AgencyDB.AgencyEntry.COLUMN_PIN,pin);
            values.put(AgencyDB.AgencyEntry.COLUMN_TOKEN,token);
            values.put(AgencyDB.AgencyEntry.COLUMN_COUNTER_OFFLINE,counter);

            MyLogger.info("GestioneDB","inserisciAgenzia","inserisco nel db");
            return databaseWrite.insert(
                    AgencyDB.AgencyEntry.TABLE_NAME,
                    null,
                    values
            ) > 0;
        }catch(Exception ex){
            MyLogger.error("GestioneDB","inserisciAgenzia","Impossibile inserire agenzia [exception]:["+ex.getMessage()+"]");
            throw new DBException("Impossibile inserire agenzia");
        }

    }

    /**
     * Rewrites every column of the rows whose id text column equals the given id, matched against
     * COLUMN_ID and not _ID. Returns true if at least one row changed; an unknown id changes
     * nothing and returns false without inserting.
     */
    public boolean updateAgenzia(String id,String nome, String pin, String token, String counter) throws DBException {
        MyLogger.info("GestioneDB", "updateAgenzia", "avvio metodo con [id]:[" + id + "] [nome]:[" + nome + "] [pin]:[***] [token]:[***] [counter]:[" + counter + "] ");
        try {
            ContentValues values = new ContentValues();

            MyLogger.info("GestioneDB", "updateAgenzia", "setto i valori");

            values.put(AgencyDB.AgencyEntry.COLUMN_ID,id);
            values.put(AgencyDB.AgencyEntry.COLUMN_NAME,nome);
            values.put(AgencyDB.AgencyEntry.COLUMN_PIN,pin);
            values.put(AgencyDB.AgencyEntry.COLUMN_TOKEN,token);
            values.put(AgencyDB.AgencyEntry.COLUMN_COUNTER_OFFLINE,counter);
            // Which row to update, based on the ID
            String selection = AgencyDB.AgencyEntry.COLUMN_ID + " = ?";
            String[] selectionArgs = { String.valueOf(id) };

            return databaseWrite.update(
                    AgencyDB.AgencyEntry.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs
            )>0;
        }catch(Exception ex){
            MyLogger.error("GestioneDB","updateAgenzia","Impossibile inserire agenzia [exception]:["+ex.getMessage()+"]");
            throw new DBException("Impossibile inserire agenzia");
        }
    }

    /**
     * Returns the most recently inserted ticket for one window with a given sync state, as
     * window#codice#data#sync. Because sync is stored as text, isSync is compared as the string
     * true or false. With windowInt 3 and isSync false, the query matches only rows whose window
     * is 3 and whose sync text is exactly false, so a row saved with another spelling such as 0 is
     * not found.
     */
    public String getLastTicket(String windowInt,boolean isSync) throws DBException{
        MyLogger.info("GestioneDB","getLastTicket","avvio metodo");
        try {
            // Specifica quali column ho bisogno
            String[] projection = {
                    TicketDB.TicketEntry._ID,
                    TicketDB.TicketEntry.COLUMN_WINDOW_ID,
                    TicketDB.TicketEntry.COLUMN_CODE,
                    TicketDB.TicketEntry.COLUMN_DATA,
                    TicketDB.TicketEntry.COLUMN_SYNC
            };
            // Ritorno il ticket con l'id più recente
            String sortOrder =
                    TicketDB.TicketEntry._ID + " DESC";

            MyLogger.info("GestioneDB", "getLastTicket",
                    "Eseguo la query");

            String [] whereParam = {windowInt,String.valueOf(isSync)};
            String whereClause = TicketDB.TicketEntry.COLUMN_WINDOW_ID+"=? and "+TicketDB.TicketEntry.COLUMN_SYNC+"=?";

            Cursor c = databaseRead.query(
                    TicketDB.TicketEntry.TABLE_NAME,  // The table to query
                    projection,                               // The columns to return
                    whereClause,                                // The columns for the WHERE clause
                    whereParam,                            // The values for the WHERE clause
                    null,                                     // don't group the rows
                    null,                                     // don't filter by row groups
                    sortOrder                                 // The sort order
            );
            // No matching ticket leaves the cursor empty, so the next read throws and the method
            // returns null through the catch, the same result as a query error.
            c.moveToFirst();

            String sportello = c.getString(
                    c.getColumnIndexOrThrow(TicketDB.TicketEntry.COLUMN_WINDOW_ID)
            );

            String codice = c.getString(
                    c.getColumnIndexOrThrow(TicketDB.TicketEntry.COLUMN_CODE)
            );

            String data = c.getString(
                    c.getColumnIndexOrThrow(TicketDB.TicketEntry.COLUMN_DATA)
            );

            String sync = c.getString(
                    c.getColumnIndexOrThrow(TicketDB.TicketEntry.COLUMN_SYNC)
            );
            c.close();

            return sportello+"#"+codice+"#"+data+"#"+sync;
        }catch (Exception ex){
            MyLogger.error("GestioneDB", "getLastTicket",
                    "Errore nel recuperare l'ultimo ticket dal db [eccezione]:["+ex.getMessage()+"]");
            return null;
        }
    }

    /**
     * Stores one ticket with all four values as given, including the sync text, which must be the
     * literal true or false for getLastTicket to find it. Returns whether insert produced a rowid;
     * exceptions are wrapped in a DBException.
     */
    public boolean inserisciTicket(String sportello,String codice, String data, String sync) throws DBException{
        MyLogger.info("GestioneDB","inserisciTicket","avvio metodo con [sportello]:["+sportello+"] [codice]:["+codice+"] [data]:["+data+"] [sync]:["+sync+"] ");
        try{
            ContentValues values = new ContentValues();

            MyLogger.info("GestioneDB","inserisciTicket","setto i valori");

            values.put(TicketDB.TicketEntry.COLUMN_WINDOW_ID,sportello);
            values.put(TicketDB.TicketEntry.COLUMN_CODE,codice);
            values.put(TicketDB.TicketEntry.COLUMN_DATA,data);
            values.put(TicketDB.TicketEntry.COLUMN_SYNC,sync);

            MyLogger.info("GestioneDB","inserisciTicket","eseguo la query");
            return databaseWrite.insert(
                    TicketDB.TicketEntry.TABLE_NAME,
                    null,
                    values
            ) > 0;
        }catch(Exception ex){
            MyLogger.error("GestioneDB","inserisciTicket","Impossibile inserire ticket [exception]:["+ex.getMessage()+"]");
            throw new DBException("Impossibile inserire agenzia");
        }
    }

    /**
     * Finds rows by codice alone, so every ticket sharing that code is overwritten, window and
     * date included, whichever window it belongs to; true means at least one row matched.
     */
    public boolean updateTicket(String sportello,String codice, String data, String sync) throws DBException {
        MyLogger.info("GestioneDB","updateTicket","avvio metodo con [sportello]:["+sportello+"] [codice]:["+codice+"] [data]:["+data+"] [sync]:["+sync+"] ");
        try{
            ContentValues values = new ContentValues();

            values.put(TicketDB.TicketEntry.COLUMN_WINDOW_ID,sportello);
            values.put(TicketDB.TicketEntry.COLUMN_CODE,codice);
            values.put(TicketDB.TicketEntry.COLUMN_DATA,data);
            values.put(TicketDB.TicketEntry.COLUMN_SYNC,sync);
            // Which row to update, based on the code
            String selection = TicketDB.TicketEntry.COLUMN_CODE + " = ?";
            String[] selectionArgs = { String.valueOf(codice) };

            return databaseWrite.update(
                    TicketDB.TicketEntry.TABLE_NAME,
                    values,
                    selection,
                    selectionArgs
            ) > 0;
        }catch(Exception ex){
            MyLogger.error("GestioneDB","updateTicket","Impossibile inserire ticket [exception]:["+ex.getMessage()+"]");
            throw new DBException("Impossibile inserire agenzia");
        }
    }

    /**
     * Returns every window as id#nome#info#letter, ordered by the letter column as text, so A
     * comes before B and lowercase letters sort after uppercase ones. An empty table yields an
     * empty list, while any exception yields null.
     */
    public List<String> getWindows() throws DBException{
        MyLogger.info("GestioneDB", "getWindows", "avvio metodo");
        List<String> tableResult = new ArrayList<>();
        try {
            String[] projection = {
                    WindowDB.WindowEntry._ID,
                    WindowDB.WindowEntry.COLUMN_ID,
                    WindowDB.WindowEntry.COLUMN_NAME,
                    WindowDB.WindowEntry.COLUMN_INFO,
                    WindowDB.WindowEntry.COLUMN_LETTER
            };
            // Ordino gli sportelli per lettera
            String sortOrder =
                    WindowDB.WindowEntry.COLUMN_LETTER + " ASC";


            Cursor cur = databaseRead.query(
                    WindowDB.WindowEntry.TABLE_NAME, // a. table
                    projection, // b. column names
                    null, // c. selections
                    null, // d. selections args
                    null, // e. group by
                    null, // f. having
                    sortOrder); // g. order by
            // go over each row, build the window string and add it to list
            cur.isBeforeFirst();
            String row;
            // A fresh cursor starts before the first row, so moveToNext visits every row starting
            // at the first.
            while (cur.moveToNext()) {
                // Columns are read by position in the projection: index 0 is _ID and is skipped,
                // and 1 to 4 are id, nome, info and letter, so reordering the projection changes
                // the output string.
                row =
                        cur.getString(1) +
                         "#" +
                        cur.getString(2) +
                         "#" +
                        cur.getString(3) +
                         "#" +
                        cur.getString(4);

                tableResult.add(row);
            }
            cur.close();

            return tableResult;
        }catch (Exception ex){
            MyLogger.error("GestioneDB", "getWindows",
                    "Errore nel recuperare la lista degli sportelli dal db [eccezione]:["+ex.getMessage()+"]");
            return null;
        }
    }

    /**
     * Replaces the whole window table with the given list: every existing row is deleted first,
     * then each window is inserted. The delete and the inserts run as separate statements outside
     * a transaction, so an exception partway, such as a null list, leaves the table empty or
     * partly filled and is rethrown as a DBException.
     */
    public boolean inserisciSportelli(List<Window> windows) throws DBException{
        try{
            boolean result = true;
            MyLogger.info("GestioneDB","inserisciSportelli","avvio metodo con [windows]:["+windows+"]");
            MyLogger.info("GestioneDB","inserisciSportelli","cancello tutti i valori nella tabella");
            // pulisco la tabella
            databaseWrite.delete(
                    WindowDB.WindowEntry.TABLE_NAME,
                    null,
                    null
            );
            // An empty list leaves the table empty after the delete.
            for(Window win: windows){
                ContentValues values = new ContentValues();

                MyLogger.info("GestioneDB","inserisciSportelli","setto i valori");

                values.put(WindowDB.WindowEntry.COLUMN_ID,win.getId());
                values.put(WindowDB.WindowEntry.COLUMN_NAME,win.getNome());
                values.put(WindowDB.WindowEntry.COLUMN_INFO,win.getInfo());
                values.put(WindowDB.WindowEntry.COLUMN_LETTER,win.getLettera());

                MyLogger.info("GestioneDB","inserisciSportelli","inserisco nel db");
                if(databaseWrite.insert(
                        WindowDB.WindowEntry.TABLE_NAME,
                        null,
                        values
                ) <= 0)
                    result = false;
            }

            return result;
        }catch(Exception ex){
            MyLogger.error("GestioneDB","inserisciSportelli","Impossibile inserire gli sportelli [exception]:["+ex.getMessage()+"]");
            throw new DBException("Impossibile inserire gli sportelli");
        }
    }

    /**
     * Calls onUpgrade directly with equal versions, which drops the agency, ticket and window
     * tables and recreates them empty; the database file and the open handles stay in use, so the
     * instance remains valid afterwards.
     */
    public boolean reset() throws DBException{
        MyLogger.info("GestioneDB","reset","avvio metodo");
        try{
            helper.onUpgrade(databaseWrite,DbHelper.DATABASE_VERSION,DbHelper.DATABASE_VERSION);
            return true;
        }catch(Exception ex){
            MyLogger.error("GestioneDB","reset","Impossibile resettare il db [exception]:["+ex.getMessage()+"]");
            throw new DBException("Impossibile inserire agenzia");
        }
    }

    public void insertLog() throws DBException{

    }
}
