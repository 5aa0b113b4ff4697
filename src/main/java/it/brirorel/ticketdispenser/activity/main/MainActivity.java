/*
 * Runs a full-screen ticket-dispenser screen. On creation a background task checks for an app
 * update, loads the agency stored in GestioneDB, gets a token from CallWS and fills the shared
 * windows list, falling back to the database copy when the web service returns none. Tapping a
 * window asks CallWS for a ticket, or builds an offline ticket numbered from the last stored one;
 * it then renders the ticket with TicketToBmp, prints it through Printer and records the ticket
 * and the offline counter in the database. A ten-minute timer and results from other activities
 * trigger updateWindowList, which refreshes the token and the list; the Boolean timer, the static
 * started, yetSend and skipUpdate flags and enableList coordinate these tasks across recreate()
 * calls. Three short logo clicks followed by a long one open a PIN dialog leading to
 * SecretMenuActivity, whose numeric result codes onActivityResult dispatches, while the back
 * button, home key and system bars are kept from leaving the screen.
 */
package it.brirorel.ticketdispenser.activity.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import it.brirorel.ticketdispenser.R;
import it.brirorel.ticketdispenser.activity.FirstTimeActivity;
import it.brirorel.ticketdispenser.bluetooth.service.PrintConnectionService;
import it.brirorel.ticketdispenser.bluetooth.socket.Printer;
import it.brirorel.ticketdispenser.db.helper.GestioneDB;
import it.brirorel.ticketdispenser.exception.Bluetooth.BluetoothConnectionError;
import it.brirorel.ticketdispenser.exception.Bluetooth.BluetoothPrintError;
import it.brirorel.ticketdispenser.exception.Converter.StringToBmpException;
import it.brirorel.ticketdispenser.exception.Database.DBException;
import it.brirorel.ticketdispenser.exception.MyLogger.MyLoggerException;
import it.brirorel.ticketdispenser.exception.WebService.CallWSException;
import it.brirorel.ticketdispenser.network.service.CallWS;
import it.brirorel.ticketdispenser.util.adapter.WindowTicketRowAdapter;
import it.brirorel.ticketdispenser.util.bean.Agency;
import it.brirorel.ticketdispenser.util.bean.Ticket;
import it.brirorel.ticketdispenser.util.bean.Window;
import it.brirorel.ticketdispenser.util.converter.MD5;
import it.brirorel.ticketdispenser.util.converter.TicketToBmp;
import it.brirorel.ticketdispenser.util.logger.MyLogger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds (3.5 s) used both for how long showToastMsg keeps its overlay dialog
     * up and to postpone the error and reset handling in onActivityResult, so the message stays
     * readable first.
     */
    private static final int LONGTIME = 3500;
    /**
     * Offline ticket ceiling, compared with the stored counter plus one in the click task. Each
     * online ticket stores -1 as the counter, so at most 50 substitute tickets print in a row
     * before printing stops with the limit message.
     */
    private static final Integer OFFLINE_LIMITS = 50;
    final private static int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested at startup when WRITE_EXTERNAL_STORAGE is not granted; the update install intents
     * in this class point at a file on external storage.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private static String[] MENU_ASSISTENZA_ITEMS = {"STAMPA TICKET DI PROVA", "INVIA LOG", "AGGIORNA SPORTELLI", "RESET APP", "CHIUDI APP"};
    /**
     * Static, so it outlives recreate(): true once startServizio has started
     * PrintConnectionService, which prevents a second startService. Every stopService call in this
     * class sets it back to false so the service can be started again.
     */
    private static boolean started = false;
    /**
     * Tri-state refresh flag: null means the periodic refresh is suspended and
     * reloadWindowsListTimer will not schedule; false means it may be scheduled; true means a
     * refresh is already posted on myHandlerTimer. Being static, the state carries over
     * recreate().
     */
    private static Boolean timer;
    /**
     * Static guard that makes sendLogs upload the logs at most once per process; onActivityResult
     * clears it for an explicit log send (code 24) and before the reset restart (code 25).
     */
    private static boolean yetSend = false;
    /**
     * Static one-shot flag set just before recreate() when an update was refused or could not be
     * downloaded. The next startup task skips CallWS.checkUpdate once and clears it; otherwise the
     * recreated activity would find the same update and restart again.
     */
    private static boolean skipUpdate = false;
    /**
     * Current agency, built from the database record at startup or received in the
     * FirstTimeActivity result. Its token is replaced on each associateAgency call and its offline
     * counter by the ticket task; null makes updateWindowList restart the activity.
     */
    private Agency agency;
    private NotificationManager notificationManager;
    private Ringtone ring;
    /**
     * False locks ticket printing after a print failure: the click task then returns the lock
     * message without calling the database, web service or printer. In this class only onCreate
     * sets it to true, so the lock lasts until the activity is created again.
     */
    private boolean enableList;
    private Intent serviceIntent;
    private ListView windowsList;
    /**
     * Backing list shared by all three adapters. Whichever adapter is attached to windowsList
     * shows it, which is why every change notifies all three; it is changed in place with clear
     * and addAll, so the adapters keep the same reference.
     */
    private List<Window> windows;
    /**
     * Three adapters over the same data with different row layouts; the startup task and
     * updateWindowList attach the one matching the count: more than three windows, exactly three,
     * or up to two.
     */
    private WindowTicketRowAdapter windowAdapter_le_two;
    private WindowTicketRowAdapter windowAdapter_e_three;
    private WindowTicketRowAdapter windowAdapter_gt_three;
    /**
     * Created on the main thread in onCreate, so runnables posted here run on the UI thread; tasks
     * use it to update views, start activities and delay actions. myHandlerTimer is kept separate
     * so removeCallbacks(updateWindowsList) only affects the refresh.
     */
    private Handler myHandler;
    private Handler myHandlerTimer;
    /**
     * Single spinner dialog reused by every background task: each onPreExecute sets its message
     * and shows it, and the completion paths dismiss it if it is showing. It is not cancelable, so
     * the user waits for the running task.
     */
    private ProgressDialog progress;
    private TextView errorText;
    private ImageButton logo;

    private final Handler mHideHandler = new Handler();

    /**
     * Posted by hide() through mHideHandler, so the flags are applied in a later main-thread
     * message after the action bar has been hidden. With IMMERSIVE the bars can be revealed by an
     * edge swipe; hide() runs again on focus change and on user interaction.
     */
    private final Runnable mHidePart2Runnable = new Runnable() {
        @SuppressLint("InlinedApi")
        @Override
        public void run() {
            // Removal of status and navigation bar

            // Note that some of these constants are new as of API 16 (Jelly Bean)
            // and API 19 (KitKat). It is safe to use them, as they are inlined
            // at compile-time and do nothing on earlier devices.
            windowsList.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    };
    /**
     * Progress through the secret logo sequence: short clicks raise it from 0 to 3, a long click
     * at 3 opens the PIN dialog, and any other step, including a ticket tap, resets it to 0. While
     * it is non-zero onUserInteraction skips hide().
     */
    private int enableMenu = 0;

    /**
     * Posted on myHandlerTimer by reloadWindowsListTimer with a ten-minute delay. updateWindowList
     * re-arms the timer itself, setting it to false first and scheduling again when done, so the
     * refresh repeats while timer is not null.
     */
    private Runnable updateWindowsList = new Runnable() {
        @Override
        public void run() {
            updateWindowList();
        }
    };


    /**
     * Sets up views, the shared progress dialog and the adapters, requests storage permission,
     * wires the window click and logo handlers, and starts the printer service. It then launches
     * the startup task; the windows list stays empty and no adapter is attached until a load
     * succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyLogger.info("Main", "onCreate", "Inizializzazione della main activity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_main);
        windowsList = (ListView) findViewById(R.id.fullscreen_content);
        logo = (ImageButton) findViewById(R.id.logoButton);
        progress = new ProgressDialog(this);
        progress.setMessage("ATTENDERE..");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.setIndeterminate(true);
        myHandler = new Handler();
        myHandlerTimer = new Handler();
        errorText = (TextView) findViewById(R.id.errorTextView);
        errorText.setText("");
        enableList = true;
        //verifico se è stato garantito il permesso di walk nella memoria esterna
        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        //nel caso non fosse ancora stato garantito lo richiedo
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    this,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
        windows = new ArrayList<>();
        windowAdapter_le_two = new WindowTicketRowAdapter(this, R.layout.row_window_le_two, windows, null);
        windowAdapter_e_three = new WindowTicketRowAdapter(this, R.layout.row_window_e_three, windows, false);
        windowAdapter_gt_three = new WindowTicketRowAdapter(this, R.layout.row_window_gt_three, windows, true);
        // The tapped Window comes from the attached adapter, so taps reach this listener only
        // after a successful load has attached one.
        windowsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // A ticket tap breaks any partial secret-logo sequence.
                enableMenu = 0;
                //prendo alla posizione id l'oggetto lista
                final Window window = (Window) adapter.getItemAtPosition(position);
                MyLogger.info("Main", "click sportello", "Ho selezionato lo sportello:[" + window.getId() + "]");
                // The ticket field is shared between doInBackground and onPostExecute. On the
                // success path it is never null, because a null result from the web service is
                // replaced by a locally built offline ticket.
                new AsyncTask<Void, Void, String>() {
                    Ticket ticket = null;

                    @Override
                    protected void onPreExecute() {
                        progress.setMessage("Stampa Ticket in corso...");
                        progress.show();
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                errorText.setText("");
                            }
                        });
                    }

                    // Reads the stored offline counter, asks the web service for a ticket or
                    // builds an offline one, and stops if the offline limit is reached. It then
                    // renders and prints, and only then saves the counter and the ticket. Every
                    // exception is turned into a message whose wording the catch clauses choose;
                    // null means printed.
                    protected String doInBackground(Void... params) {
                        String s;
                        Integer counter = -1;

                        try {
                            // When locked, no database, web service or printer call is made;
                            // onPostExecute then also shows a toast, because enableList is already
                            // false.
                            if (!enableList) {
                                s = "Lista Ticket Bloccata!\nNecessario intervento di un operatore!";
                            } else {
                                MyLogger.info("Main", "print ticket", "Inizializzo il database");
                                GestioneDB gdb = GestioneDB.getInstance(getApplicationContext());
                                // The agency record is a '#'-separated string whose fourth field
                                // is the offline counter, e.g. "7#X#p#3" gives 3; a shorter record
                                // or a non-numeric field ends in the generic 'Errore non Previsto'
                                // message.
                                counter = Integer.parseInt(gdb.getAgency().split("#")[3]);
                                MyLogger.info("Main", "print ticket", "Chiamo il webservice per stampare il biglietto");
                                // A CallWSException is logged and turned into null, so the offline
                                // fallback below takes over instead of aborting the print; other
                                // exceptions from the call still reach the outer catches.
                                try {
                                    ticket = CallWS.getTicket(window.getId(), agency.getToken());
                                } catch (CallWSException e) {
                                    MyLogger.error("Main", "print ticket", "Errore del web service di stampa" +
                                            " [exception]:[" + e.getMessage() + "]");
                                    ticket = null;
                                }
                                //controllo che il webservice non abbia trovato alcun errore
                                if (ticket == null) {
                                    MyLogger.info("Main", "print ticket", " INizializzo un ticket privato, il web service ha dato errore");
                                    String lastTicket = gdb.getLastTicket(window.getId(), false);
                                    String lettera = window.getLettera();
                                    // With no stored ticket for this window, the default "1#x" +
                                    // letter + "000" yields code x+letter+000, so the first
                                    // offline ticket becomes x+letter+001.
                                    if (lastTicket == null || lastTicket.isEmpty()) {
                                        lastTicket = "1#x" + lettera + "000";
                                    }
                                    // The code is the second '#' field. Codes longer than four
                                    // characters are split on x plus letter and shorter ones on
                                    // the letter alone, and the part after it is the number. With
                                    // letter A, "xA007" splits into "" and "007", giving 7, and
                                    // "A123" gives 123; if the prefix is absent, index 1 does not
                                    // exist and the generic catch reports an unexpected error.
                                    String lastCode = lastTicket.split("#")[1];
                                    if (lastCode.length() > 4)
                                        lastCode = lastCode.split("x" + lettera)[1];
                                    else
                                        lastCode = lastCode.split(lettera)[1];
                                    int numero = Integer.parseInt(lastCode);
                                    //attraverso l'incremento creo il nuovo codice per l'offline
                                    numero = numero + 1;
                                    // The number is incremented and zero-padded to at least three
                                    // digits: with letter A, 7 becomes xA008 and 123 becomes
                                    // xA124, and a number past 999 simply grows to four digits.
                                    String codice = "x" + lettera + String.format("%03d", numero);
                                    //ottengo la data per il ticket
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                                    String data = sdf.format(new Date());
                                    ticket = new Ticket();
                                    ticket.setIdSportello(window.getId());
                                    ticket.setCodice(codice);
                                    ticket.setData(data);
                                    //marco lo stato come non sincronizzato
                                    ticket.setSync(false);
                                    // The agency receives the counter read from the database while
                                    // the local counter moves one ahead; that incremented value is
                                    // what the limit check below sees.
                                    agency.setCounterOffLine(counter++);
                                } else {
                                    MyLogger.info("Main", "print ticket", "IL web service ha restituito il biglietto:[" + ticket.getCodice() + "]");
                                    ticket.setSync(true);
                                    // An online ticket sets the counter to -1, which the
                                    // post-print update stores, so the next run of offline tickets
                                    // counts up from there; -1 is below the limit, so online
                                    // tickets are never blocked by it.
                                    counter = -1;
                                }
                                // Worked case: a stored counter of 49 becomes 50 in the offline
                                // branch, and 50 >= 50 stops printing with the limit message. A
                                // stored 48 becomes 49, prints, and stores 49.
                                if (counter >= OFFLINE_LIMITS) {
                                    s = "Limite OFFLINE raggiunto!";
                                } else {
                                    MyLogger.info("Main", "print ticket", "Chiamo il convert del ticket in immagine");
                                    // A null bitmap from TicketToBmp is reported as 'Immagine non
                                    // Creata' without touching the printer or the database.
                                    Bitmap image = TicketToBmp.convert(agency, window, ticket);
                                    if (image != null) {
                                        MyLogger.info("Main", "print ticket", "Invio l'immagine alla stampante bluetooth");
                                        // invio l'immagine alla stampante
                                        if (!Printer.isConnected()) {
                                            MyLogger.info("Main", "print ticket", "Resetto connessione");
                                            // A disconnected printer is reset before printing; any
                                            // BluetoothPrintError or BluetoothConnectionError
                                            // raised in this block becomes the Bluetooth message.
                                            Printer.reset();
                                        }
                                        // Image and paper cut are sent in two separate calls, each
                                        // through Printer.createSocket(). The database writes
                                        // below run only if both return without throwing, so a
                                        // ticket that failed to print is neither stored nor
                                        // counted.
                                        Printer.createSocket().printImage(image);
                                        Printer.createSocket().cutPaper();
                                        // The counter's current value, not the incremented one,
                                        // goes to the agency and through updateAgenzia to the
                                        // database with the other agency fields. The ticket row
                                        // stores its sync flag as the boolean's text, "true" or
                                        // "false".
                                        agency.setCounterOffLine(counter++);
                                        //aggiorno il contatore visto che o webservice ha dato ok
                                        //oppure non ha contattato il webservice
                                        gdb.updateAgenzia(agency.getId(), agency.getName(), agency.getPin(), agency.getToken(), String.valueOf(agency.getCounterOffLine()));
                                        //salvo il ticket nel database sqlite
                                        gdb.inserisciTicket(ticket.getIdSportello(), ticket.getCodice(), ticket.getData(), String.valueOf(ticket.isSync()));
                                        s = null;
                                    } else {
                                        s = "Impossibile stampare il biglietto (Immagine non Creata)";
                                    }
                                }
                            }
                        } catch (StringToBmpException e) {
                            MyLogger.error("Main", "print ticket", "Errore durante la conversione in immagine" +
                                    " [exception]:[" + e.getMessage() + "]");
                            s = "Impossibile stampare il biglietto (Errore Conversione)";
                        } catch (BluetoothPrintError | BluetoothConnectionError e) {
                            MyLogger.error("Main", "print ticket", "Errore della connessione bluetooth" +
                                    " [exception]:[" + e.getMessage() + "]");
                            s = "Impossibile stampare il biglietto (Errore Bluetooth)";
                        } catch (DBException e) {
                            MyLogger.error("Main", "print ticket", "Errore di connessione al database" +
                                    " [exception]:[" + e.getMessage() + "]");
                            s = "Impossibile stampare il biglietto (Errore Database)";
                        } catch (Exception e) {
                            MyLogger.error("Main", "print ticket", "Errore generico [exception]:[" + e.getMessage() + "]");
                            s = "Impossibile stampare il biglietto (Errore non Previsto)";
                        }
                        return s;
                    }

                    // Runs on the UI thread: the progress dialog is dismissed first, and view
                    // updates are still posted through myHandler.
                    protected void onPostExecute(String result) {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        final String res = result;
                        if (result != null) {
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The check runs before the lock is applied, so a first
                                    // failure only shows the message in errorText, while a tap on
                                    // an already locked list also shows a toast.
                                    if (!enableList) {
                                        showToastMsg(res);
                                    }
                                    errorText.setText(res);
                                    // Reaching the offline limit does not lock the list, so a
                                    // later tap prints again once the web service answers; every
                                    // other failure here sets enableList to false.
                                    if (!res.startsWith("Limite")) {
                                        enableList = false;
                                    }
                                    windowsList.clearChoices();
                                    windowsList.requestLayout();
                                    windowAdapter_gt_three.notifyDataSetChanged();
                                    windowAdapter_le_two.notifyDataSetChanged();
                                    windowAdapter_e_three.notifyDataSetChanged();
                                    // Every failure, including the limit message, starts the alarm
                                    // ringtone; the next user interaction stops it through
                                    // stopAlarm.
                                    sendAlarm();
                                }
                            });
                        } else {
                            MyLogger.info("Main", "print ticket", "Stampa effettuata, rigenero la lista degli sportelli");
                            // Web service tickets and locally built substitute tickets get
                            // different toasts, and a substitute ticket also leaves the
                            // substitute-mode notice in errorText.
                            if (ticket.isSync()) {
                                showToastMsg("Stampato Biglietto" + ticket.getCodice());
                            } else {
                                showToastMsg("Stampato Biglietto Custom" + ticket.getCodice());
                            }
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ticket.isSync()) {
                                        errorText.setText("MODALITA' TICKET SOSTITUTIVO");
                                    }
                                    windowsList.clearChoices();
                                    windowsList.requestLayout();
                                    windowAdapter_gt_three.notifyDataSetChanged();
                                    windowAdapter_le_two.notifyDataSetChanged();
                                    windowAdapter_e_three.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }.execute();
            }
        });
        MyLogger.info("Main", "onCreate", "Creazione del servizio di connessione alla stampante");
        //settaggi bluetooth
        serviceIntent = new Intent(this, PrintConnectionService.class);
        // Starts PrintConnectionService unless the static started flag shows an earlier instance
        // already did.
        startServizio();
        logo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLogger.info("Main", "clickLogo", "Click sul logo con [enableMenu]=[" + enableMenu + "]");
                // Short clicks count 1, 2, 3; a fourth short click fails the sequence and resets
                // the count to 0 with a toast.
                if (enableMenu == 0 || enableMenu == 1 || enableMenu == 2) {
                    enableMenu = enableMenu + 1;
                } else {
                    MyLogger.info("Main", "clickLogo", "Combinazione scorretta, reset del contatore");
                    showToastMsg("Sequenza Errata");
                    enableMenu = 0;
                }
            }
        });
        logo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MyLogger.info("Main", "longClickLogo", "LongClick sul logo con [enableMenu]=[" + enableMenu + "]");
                // Only a long click after exactly three short clicks opens the PIN dialog;
                // returning true consumes the long press, so no short click is delivered for it.
                if (enableMenu == 3) {
                    MyLogger.info("Main", "clickLogo", "Combinazione corretta, apertura menu segreto");
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showPinSecretMenu();
                        }
                    });
                    enableMenu = 0;
                } else {
                    MyLogger.info("Main", "clickLogo", "Combinazione scorretta, reset del contatore");
                    showToastMsg("Sequenza Errata");
                    enableMenu = 0;
                }
                return true;
            }
        });

        //task asincrono per il caricamento delle risorse offline
        new AsyncTask<Void, Void, String>() {
            // task asincrono per ottenere la lista sportelli
            private String url = null;

            // Startup task. The progress dialog shown here stays up while an update is checked for
            // and downloaded, and the final branches of onPostExecute dismiss it.
            @Override
            protected void onPreExecute() {
                progress.setMessage("Avvio Applicazione!\nAttendere...");
                progress.show();
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        errorText.setText("");
                    }
                });
            }

            // Returns the update URL when one is found, "first" when no agency is stored, null
            // when the list was loaded, and otherwise an error message. A CallWSException from
            // associateAgency or getWindows ends the whole load with the WebService message,
            // without the database fallback used for an empty list.
            protected String doInBackground(Void... params) {
                String s;
                try {
                    MyLogger.info("Main", "onCreate:load", "Carico la lista degli sportelli");

                    /*********************************************************************
                     controllo se c'è un aggiornamento dal webservice
                     ********************************************************************/
                    MyLogger.info("Main", "onCreate:load", "Ricerca Aggiornamento");
                    // The installed versionName is what CallWS.checkUpdate receives; a
                    // CallWSException from the check is treated as "no update", so loading
                    // continues.
                    String versione = getApplicationContext().getPackageManager()
                            .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                    try {
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                progress.setMessage("Verifica Aggiornamenti...");
                            }
                        });
                        // skipUpdate is cleared here whether or not the check ran, so only the
                        // start right after a refused or failed update skips it.
                        if (!skipUpdate) url = CallWS.checkUpdate(versione);
                        skipUpdate = false;
                    } catch (CallWSException e) {
                        url = null;
                    }
                    if (url != null) {
                        s = url;
                    } else {
                        /********************************************************************
                          Essendo l'agenzia appena creata allora prendo le informazioni dal database
                         ********************************************************************/
                        MyLogger.info("Main", "onCreate:load", "Carico il database");
                        GestioneDB gdb = GestioneDB.getInstance(getApplicationContext());
                        String agenzia = gdb.getAgency();
                        if (agenzia != null) {
                            MyLogger.info("Main", "onCreate:load", "Ho caricato l'agenzia:[" + agenzia + "]");
                            // The stored agency string is split into id, name, pin and offline
                            // counter; a record with fewer than four fields or a non-numeric
                            // counter ends in the generic 'Errore non Previsto' message, as does a
                            // failure in MyLogger.createLogs.
                            String id = agenzia.split("#")[0];
                            String nome = agenzia.split("#")[1];
                            String pin = agenzia.split("#")[2];
                            String counter = agenzia.split("#")[3];
                            agency = new Agency();
                            agency.setId(id);
                            agency.setName(nome);
                            agency.setPin(pin);
                            agency.setCounterOffLine(Integer.parseInt(counter));

                            /********************************************************************
                             Generazione dei logs per l'agenzia
                             ********************************************************************/
                            MyLogger.createLogs(getApplicationContext(), agency.getId());
                            /********************************************************************
                              ora viene richiesto il token
                             ********************************************************************/
                            MyLogger.info("Main", "onCreate:load", "Genero il token per l'agenzia");
                            // A fresh token is requested on every start and written back with
                            // updateAgenzia before the list is fetched, since getWindows and later
                            // getTicket calls use agency.getToken().
                            String token = CallWS.associateAgency(String.valueOf(agency.getId()), agency.getPin());
                            agency.setToken(token);
                            MyLogger.info("Main", "onCreate:load", "Token generato");
                            // aggiorno il database
                            MyLogger.info("Main", "onCreate:load", "Aggiorno i valori dell'agenzia nel database");
                            boolean update = gdb.updateAgenzia(agency.getId(), agency.getName(),
                                    agency.getPin(), agency.getToken(), String.valueOf(agency.getCounterOffLine()));
                            if (!update) {
                                //non è stato possibile inserire l'agenzia nel db
                                MyLogger.error("Main", "onCreate:load", "Impossibile aggiornare l'agenzia nel database");
                                s = "Impossibile aggiornare gli sportelli";
                            } else {
                                /********************************************************************
                                 Se tutto va bene con il database allora aggiorno la lista
                                 si fa una richiesta al webservice.
                                 ********************************************************************/
                                MyLogger.info("Main", "onCreate:load", "Aggiorno la lista degli spotelli chiamando il web service");
                                // The list is cleared before the web service call, so a
                                // CallWSException leaves it empty. An empty response instead falls
                                // back to the windows last saved in the database.
                                windows.clear();
                                windows.addAll(CallWS.getWindows(String.valueOf(agency.getId()), agency.getToken()));
                                if (windows.isEmpty()) {
                                    //il webservice non ha restituito lo sportello
                                    //quindi prendiamo l'ultima versione del database
                                    List<String> win = gdb.getWindows();
                                    for (String sportello : win) {
                                        //il formato è idSportello#Nome#Informazioni#Lettera
                                        Window w = new Window();
                                        w.setId(sportello.split("#")[0]);
                                        w.setNome(sportello.split("#")[1]);
                                        w.setInfo(sportello.split("#")[2]);
                                        w.setLettera(sportello.split("#")[3]);
                                        windows.add(w);
                                    }
                                } else {
                                    MyLogger.info("Main", "onCreate:load", "Inserisco gli sportelli nel db");
                                    // Only a non-empty web service list is saved, so an empty
                                    // response never overwrites the saved list from this path.
                                    gdb.inserisciSportelli(windows);
                                }
                                s = null;
                            }
                        } else {
                            MyLogger.info("Main", "onCreate:load", "Nel database non è salvata alcuna agenzia, lancio FirstTimeActivity");
                            // Marker telling onPostExecute to open FirstTimeActivity instead of
                            // showing an error.
                            s = "first";
                        }
                    }
                } catch (CallWSException e) {
                    MyLogger.error("Main", "onCreate:load", "Errore del web service di stampa" +
                            " [exception]:[" + e.getMessage() + "]");
                    s = "Impossibile aggiornare gli sportelli (Errore WebService)";
                } catch (DBException e) {
                    MyLogger.error("Main", "onCreate:load", "Errore di connessione al database" +
                            " [exception]:[" + e.getMessage() + "]");
                    s = "Impossibile aggiornare gli sportelli (Errore Database)";
                } catch (Exception e) {
                    MyLogger.error("Main", "onCreate:load", "Errore generico [exception]:[" + e.getMessage() + "]");
                    s = "Impossibile aggiornare gli sportelli (Errore non Previsto)";
                }
                return s;
            }

            // Branches in order: an update URL starts the download task, "first" opens
            // FirstTimeActivity, any other non-null text is an error, and null means the list
            // loaded. url is tested before the text, because in that case the result is the URL
            // itself.
            protected void onPostExecute(final String result) {
                if (result != null) {
                    if (url != null) {
                        //scarico l'aggiornamento dell'app
                        new AsyncTask<Void, Void, String>() {
                            private boolean reset, downApk;

                            @Override
                            protected void onPreExecute() {
                                myHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.setMessage("Aggiornamento Trovato...");
                                    }
                                });
                            }

                            @Override
                            protected String doInBackground(Void... params) {
                                // A leading '#' on the URL marks an update that needs a database
                                // reset before installing; the marker is stripped before
                                // downloading.
                                reset = url.startsWith("#");
                                if (reset) {
                                    url = url.substring(1);
                                }
                                MyLogger.info("Main", "onCreate:load:checkUpdate", "Scarico il file di aggiornamento");
                                downApk = false;
                                try {
                                    // A CallWSException leaves downApk false, which onPostExecute
                                    // treats the same as a failed download.
                                    downApk = CallWS.downloadUpdate(url);
                                } catch (CallWSException e) {
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(String result) {
                                // Three outcomes: a required reset with a downloaded file asks for
                                // confirmation; a downloaded file without reset installs at once;
                                // a failed download restarts without updating.
                                if (reset && downApk) {
                                    myHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            MyLogger.info("Main", "onCreate:load:checkUpdate", "E' necessario un reset prima dell'aggiornamento");
                                            //alert per la conferma dell'utente sul reset
                                            new AlertDialog.Builder(MainActivity.this).setMessage("E' necessario " +
                                                    "un reset prima dell'aggiornamento\n" +
                                                    "Confermi il Reset?").setCancelable(false)
                                                    .setPositiveButton("SÌ", new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, final int id) {
                                                            // task asincrono per resettare l'app
                                                            new AsyncTask<Void, Void, String>() {
                                                                @Override
                                                                protected void onPreExecute() {
                                                                    progress.setMessage("Reset App!\nAttendere...");
                                                                    progress.show();
                                                                }

                                                                protected String doInBackground(Void... params) {
                                                                    String s;
                                                                    try {
                                                                        MyLogger.info("SecretMenuActivity", "onCreate:load:resetApp", "Avvio reset dell'app");
                                                                        //inizializzo la connessione al database
                                                                        GestioneDB gdb = GestioneDB.getInstance(getApplicationContext());
                                                                        // Clears the app database through GestioneDB. The
                                                                        // installer is started only if this succeeds;
                                                                        // otherwise a toast reports the failure and the
                                                                        // activity stays as it is.
                                                                        gdb.reset();
                                                                        s = null;
                                                                    } catch (DBException e) {
                                                                        MyLogger.error("SecretMenuActivity", "onCreate:load:resetApp", "Errore di connessione al database" +
                                                                                " [exception]:[" + e.getMessage() + "]");
                                                                        s = "Impossibile resettare l'app (Errore Database)";
                                                                    } catch (Exception e) {
                                                                        MyLogger.error("SecretMenuActivity", "onCreate:load:resetApp", "Errore generico [exception]:[" + e.getMessage() + "]");
                                                                        s = "Impossibile resettare l'app (Errore non Previsto)";
                                                                    }
                                                                    return s;
                                                                }

                                                                protected void onPostExecute(final String msg) {
                                                                    if (progress != null && progress.isShowing()) {
                                                                        progress.dismiss();
                                                                    }
                                                                    if (msg != null) {
                                                                        MyLogger.error("Main", "onCreate:load:resetApp", "Impossibbile resettare il db");
                                                                        showToastMsg("Impossibile Resettare l'app");
                                                                    } else {
                                                                        MyLogger.info("Main", "onCreate:load:resetApp", "Avvio l'aggiornamento dell'app");
                                                                        myHandler.post(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                //open app filesystem
                                                                                File appDirectory =
                                                                                        new File(Environment.getExternalStorageDirectory() + "/TicketDispenser");
                                                                                //open app download filesystem
                                                                                File downDirectory = new File(appDirectory + "/download");
                                                                                //open Apk
                                                                                String updateApkName = "ticket.apk";
                                                                                // The install intent points at
                                                                                // TicketDispenser/download/ticket.apk on external
                                                                                // storage and is started in a new task before this
                                                                                // activity finishes.
                                                                                File updateApk = new File(downDirectory, updateApkName);
                                                                                //preparo apk activity
                                                                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                                                                intent.setDataAndType(Uri.fromFile(updateApk), "application/vnd.android.package-archive");
                                                                                //start activity
                                                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                                startActivity(intent);
                                                                                finish();
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            }.execute();
                                                        }
                                                    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                    // reset rifiutato: riavvio l'app senza aggiornamento
                                                    MyLogger.info("Main", "onCreate:load:checkUpdate", "Reset rifiutato, avvio senza aggiornamento");
                                                    if (progress != null && progress.isShowing()) {
                                                        progress.dismiss();
                                                    }
                                                    // Declining the reset sets skipUpdate and recreates
                                                    // the activity, so the new startup task skips the
                                                    // update check and loads the windows normally.
                                                    skipUpdate = true;
                                                    recreate();
                                                }
                                            }).show();
                                        }
                                    });
                                } else if (downApk) {
                                    //avvio l'installazione dell'aggiornamento
                                    MyLogger.info("Main", "resetApp", "Avvio l'aggiornamento dell'app");
                                    myHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            //open app filesystem
                                            File appDirectory =
                                                    new File(Environment.getExternalStorageDirectory() + "/TicketDispenser");
                                            //open app download filesystem
                                            File downDirectory = new File(appDirectory + "/download");
                                            //open Apk
                                            String updateApkName = "ticket.apk";
                                            // Same install file and intent as the reset branch,
                                            // used when no reset is needed.
                                            File updateApk = new File(downDirectory, updateApkName);
                                            //preparo apk activity
                                            Intent intent = new Intent(Intent.ACTION_VIEW);
                                            intent.setDataAndType(Uri.fromFile(updateApk), "application/vnd.android.package-archive");
                                            //start activity
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });

                                } else {
                                    // download fallito: riavvio l'app senza aggiornamento
                                    MyLogger.error("Main", "onCreate:load:checkUpdate", "Aggiornamento non scaricato, avvio senza aggiornamento");
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                    // A failed download takes the same skip-and-recreate path as a
                                    // refused reset.
                                    skipUpdate = true;
                                    recreate();
                                }
                            }
                        }.execute();
                    } else if (result.equals("first")) {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        //lancio il FirstTimeActivity attraverso Intent
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // fermo il timer
                                timer = null;
                                // The refresh timer is suspended (null) before FirstTimeActivity
                                // starts, so no list refresh fires while the agency is created;
                                // its outcome returns through onActivityResult as code 1 or -1.
                                myHandlerTimer.removeCallbacks(updateWindowsList);
                                MyLogger.info("Main", "onCreate:load windows", "Lancio il FirstTimeActivity");
                                Intent toFirstTimeActivity = new Intent(MainActivity.this, FirstTimeActivity.class);
                                startActivityForResult(toFirstTimeActivity, 1);
                            }
                        });
                    } else {
                        if (progress != null && progress.isShowing()) {
                            progress.dismiss();
                        }
                        MyLogger.error("Main", "onCreate:load windows", "Impossibbile caricare l'applicazione");
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // On startup failure the printer service is stopped and started
                                // cleared, the error is shown, the ten-minute timer is armed so
                                // updateWindowList retries later, and the logs are sent.
                                stopService(serviceIntent);
                                started = false;
                                errorText.setText(result);
                                windowAdapter_gt_three.notifyDataSetChanged();
                                windowAdapter_le_two.notifyDataSetChanged();
                                windowAdapter_e_three.notifyDataSetChanged();
                                timer = false;
                                myHandlerTimer.removeCallbacks(updateWindowsList);
                                reloadWindowsListTimer();
                                sendLogs();
                            }
                        });
                    }
                } else {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    showToastMsg("Associazione Eseguita");
                    //ripristino il focus all'activity madre e resetto la lista
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MyLogger.info("Main", "onCreate:load windows",
                                    "Tutto andato a buon fine, aggiorno la lista degli sportelli");
                            // The adapter is chosen by count: 5 windows use the gt_three layout, 3
                            // the e_three layout, and 0, 1 or 2 the le_two layout.
                            if (windows.size() > 3) {
                                windowsList.setAdapter(windowAdapter_gt_three);
                                windowAdapter_gt_three.notifyDataSetChanged();
                            } else if (windows.size() == 3) {
                                windowsList.setAdapter(windowAdapter_e_three);
                                windowAdapter_e_three.notifyDataSetChanged();
                            } else {
                                windowsList.setAdapter(windowAdapter_le_two);
                                windowAdapter_le_two.notifyDataSetChanged();
                            }
                            errorText.setText("");
                            // timer is forced to false and any pending refresh removed before
                            // reloadWindowsListTimer, so exactly one ten-minute refresh is
                            // scheduled even if timer was null or true.
                            timer = false;
                            myHandlerTimer.removeCallbacks(updateWindowsList);
                            reloadWindowsListTimer();
                            // invio i logs al server
                            sendLogs();
                        }
                    });
                }
            }
        }.execute();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the bars once the activity is set up; back presses, focus changes and user
        // interaction call hide() again.
        hide();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        MyLogger.info("Main", "onActivityResult", "accedo al metodo");
        // Results are dispatched on resultCode alone, since both FirstTimeActivity and
        // SecretMenuActivity use request code 1: 1 and -1 mean initialization success and failure,
        // codes above 10 menu actions and codes below -10 menu errors. -1 equals
        // Activity.RESULT_OK, and 0 (RESULT_CANCELED) matches no branch and changes nothing.
        if (resultCode == 1) {
            MyLogger.info("Main", "onActivityResult", "Il FirstTime è andato a buon fine e carico il bundle se esiste");
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                MyLogger.info("Main", "onActivityResult", "Carico l'agenzia");
                // The agency from the extras replaces the current one only when a bundle is
                // present; if the agency is then null, only the adapters are notified.
                agency = (Agency) (bundle.getSerializable("agency"));
            }
            if (agency != null) {
                // inizializzo i logs
                try {
                    MyLogger.createLogs(getApplicationContext(), agency.getId());
                } catch (MyLoggerException e) {
                    // NON NECESSARIA LA SEGNALAZIONE dato che glia altre operazioni possono andare a buon fine
                }
                MyLogger.info("Main", "onActivityResult", "Aggiorno la lista degli sportelli con agenzia:[" + agency.getId() + "]");
                // updateWindowList then gets a token and the windows for this agency and re-arms
                // the timer.
                updateWindowList();
            } else {
                MyLogger.info("Main", "onActivityResult", "L'agente è nullo, notifico solo l'aggiornamento della lista");
                windowAdapter_gt_three.notifyDataSetChanged();
                windowAdapter_e_three.notifyDataSetChanged();
                windowAdapter_le_two.notifyDataSetChanged();
            }
        } else if (resultCode == -1) {
            MyLogger.info("Main", "onActivityResult", "Errore nel caricamento della lista, termino l'app");
            // Waits LONGTIME before stopping the printer service and showing the error; the timer
            // is re-armed so a refresh is attempted ten minutes later.
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopService(serviceIntent);
                    started = false;
                    errorText.setText("Errore Inizializzazione");
                    windowAdapter_gt_three.notifyDataSetChanged();
                    windowAdapter_e_three.notifyDataSetChanged();
                    windowAdapter_le_two.notifyDataSetChanged();
                    timer = false;
                    myHandlerTimer.removeCallbacks(updateWindowsList);
                    reloadWindowsListTimer();
                }
            }, LONGTIME);
        }  else if (resultCode > 10) {
            switch (resultCode) {
                // Stops the printer service and finishes the activity without recreating it.
                case 20:
                    //chiudo l'app
                    MyLogger.info("Main", "onActivityResult:closeApp", "Chiusura dell'App");

                    stopService(serviceIntent);
                    started = false;
                    finish();
                    break;
                // Shows the message returned in the extras after a successful test print.
                case 21:
                    //task print test ticket result OK
                    MyLogger.info("Main", "onActivityResult:printTestTicket", "Stampa biglietto di prova corretta");
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        final String res = bundle.getString("msg");
                        showToastMsg(res);
                    }
                    break;
                case 22:
                    //aggiornamento sportelli
                    MyLogger.info("Main", "onActivityResult:updateWindowList", "Aggiornamento Sportelli");
                    // Forces an immediate list refresh, which also re-arms the timer.
                    updateWindowList();
                    break;
                case 23:
                    //task check update
                    MyLogger.info("Main", "onActivityResult:checkUpdate", "Ricerca Aggiornamenti App");
                    bundle = data.getExtras();
                    if (bundle != null) {
                        //open app filesystem
                        File appDirectory = new File(Environment.getExternalStorageDirectory() + "/TicketDispenser");
                        //open app download filesystem
                        File downDirectory = new File(appDirectory + "/download");
                        //open Apk
                        String updateApkName = "ticket.apk";
                        // Installs the same APK path used by the startup update flow; only a
                        // non-null extras bundle is required, and its contents are not read.
                        File updateApk = new File(downDirectory, updateApkName);
                        //preparo apk activity
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(updateApk), "application/vnd.android.package-archive");
                        //start activity
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case 24:
                    //task send logs
                    MyLogger.info("Main", "onActivityResult:onLogs", "Invio dei logs");
                    // Clearing yetSend makes sendLogs upload again even if the logs were already
                    // sent in this process.
                    yetSend = false;
                    sendLogs();
                    break;
                case 25:
                    MyLogger.info("Main", "onActivityResult:resetApp", "App resettata");
                    showToastMsg("Reset DB Eseguito");
                    // After LONGTIME the timer is suspended, agency and yetSend are cleared and
                    // the service stopped before recreate(). The new instance reloads everything
                    // from the database and opens FirstTimeActivity when no agency is stored.
                    myHandler.postDelayed(new Runnable() {
                        public void run() {
                            MyLogger.info("Main", "onActivityResult:resetApp", "Eseguo il riavvio dell'app");
                            // fermo il timer
                            timer = null;
                            myHandlerTimer.removeCallbacks(updateWindowsList);
                            agency = null;
                            yetSend = false;
                            stopService(serviceIntent);
                            started = false;
                            recreate();
                        }
                    }, LONGTIME);
                    break;
            }
        } else if (resultCode < -10) {//messaggi di errore
            switch (resultCode) {
                // A failed test print locks ticket printing like a failed real print: the message
                // goes in errorText, enableList becomes false and the alarm starts, with a toast
                // only if the list was already locked.
                case -21:
                    //task print test ticket result error Exception
                    MyLogger.info("Main", "onActivityResult:printTicket", "Errore nella stampa del ticket di prova");
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        final String res = bundle.getString("error");
                        // ho fallito la stampa o per un motivo bluetooth oppure
                        //webservice e quindi blocco la lista fino a nuovi ordini
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!enableList) {
                                    showToastMsg(res);
                                }
                                errorText.setText(res);
                                enableList = false;
                                windowsList.clearChoices();
                                windowsList.requestLayout();
                                windowAdapter_gt_three.notifyDataSetChanged();
                                windowAdapter_le_two.notifyDataSetChanged();
                                windowAdapter_e_three.notifyDataSetChanged();
                                sendAlarm();
                            }
                        });
                    }
                    break;
                // An error while searching for an update only shows the message from the extras as
                // a toast.
                case -23:
                    //task checkUpdate Exception
                    MyLogger.info("Main", "onActivityResult:updateApp", "Errore nella ricerca dell'aggiornamento dell'APP");
                    bundle = data.getExtras();
                    if (bundle != null) {
                        final String res = bundle.getString("error");
                        MyLogger.error("Main", "onActivityResult:updateApp", "Impossibbile ricercare dell'aggiornamento dell'APP");
                        showToastMsg(res);
                    }
                    break;
                // A reset error shows a fixed toast; the bundle is checked for null but its
                // contents are not read.
                case -25:
                    //task resetApp Exception
                    MyLogger.info("Main", "onActivityResult:resetApp", "Errore nella reset del ticket di prova");
                    bundle = data.getExtras();
                    if (bundle != null) {
                        MyLogger.error("Main", "onActivityResult:resetApp", "Impossibbile resettare il db");
                        showToastMsg("Impossibile resettare l'APP");
                    }
                    break;
            }
        }
    }

    /**
     * Notifies all three adapters before the normal resume, so the attached one redraws the shared
     * list after returning from another activity.
     */
    @Override
    public void onResume() {
        //se si è col menu su notifico l'update
        windowAdapter_gt_three.notifyDataSetChanged();
        windowAdapter_le_two.notifyDataSetChanged();
        windowAdapter_e_three.notifyDataSetChanged();
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back is replaced by hide() without calling super, so the back button does not leave this
        // activity.
        hide();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Called both on gaining and on losing focus, and without calling super; either way the
        // bars are hidden again.
        hide();
    }

    @Override
    public void onUserInteraction() {
        // Every touch or key event schedules the refresh only if none is pending (timer false),
        // silences a playing alarm, and re-hides the bars.
        reloadWindowsListTimer();
        stopAlarm();
        //hide only if is not enabled secret menu
        if (enableMenu == 0)
            hide();
        super.onUserInteraction();
    }


    /**
     * Overrides the dispatchKeyEvent method
     * disables the Android Home button
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returns true, consuming the event, for KEYCODE_HOME; every other key goes through the
        // default dispatch.
        return event.getKeyCode() == KeyEvent.KEYCODE_HOME || super.dispatchKeyEvent(event);
    }

    /**
     * Utility method that show the menu secret to the
     * application
     */
    private void showPinSecretMenu() {
        LayoutInflater layoutInflaterAndroid = LayoutInflater.from(MainActivity.this);
        View inputDialog = layoutInflaterAndroid.inflate(R.layout.input_pin_dialog, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(inputDialog);

        final EditText input = (EditText) inputDialog.findViewById(R.id.pinText);
        alertDialogBuilder.setMessage("INSERIRE IL PIN DEL COMUNE").setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        try {
                            MyLogger.info("Main", "showPinSecretMenu", "Inserito il pin");
                            // The typed PIN is converted with MD5.convert and compared with
                            // agency.getPin() as stored, so the stored pin must be in the form
                            // MD5.convert produces. Any exception here is only logged, and the
                            // dialog closes.
                            String password = MD5.convert(input.getText().toString());
                            if (password.equals(agency.getPin())) {
                                showToastMsg("Sono entrato nel menu");
                                myHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // fermo il timer
                                        timer = null;
                                        myHandlerTimer.removeCallbacks(updateWindowsList);
                                        MyLogger.info("Main", "showPinSecretMenu", "Lancio il SecretMenu");
                                        Intent toSecretMenuActivity = new Intent(MainActivity.this, SecretMenuActivity.class);
                                        toSecretMenuActivity.putExtra("agency", agency);
                                        // The refresh timer is suspended just above, before
                                        // SecretMenuActivity opens with the agency in its extras;
                                        // the menu's result code comes back through
                                        // onActivityResult.
                                        startActivityForResult(toSecretMenuActivity, 1);
                                    }
                                });
                            } else {
                                showToastMsg("Pin Errato!\nAccesso Negato");
                            }
                        } catch (Exception ex) {
                            MyLogger.error("Main", "showPinSecretMenu", "Impossibile mostrare il menu segreto: [" + ex.getMessage() + "]");
                        }
                    }

                }).setNegativeButton("ANNULLA", null).show();
    }

    /**
     * private utility method to send logs files to server
     */
    private void sendLogs() {
        // task asincrono per l'invio dei logs
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                progress.setMessage("Invio Log!\nAttendere...");
                progress.show();
            }

            protected String doInBackground(Void... params) {
                String s;
                try {
                    MyLogger.info("Main", "sendLogs", "Avvio l'invio dei logs");
                    // When the logs were already sent, the upload is skipped and success is still
                    // reported; a failed upload leaves yetSend false so a later call tries again.
                    if (!yetSend) {
                        try {
                            MyLogger.sendToServer(getApplicationContext(), agency.getId());
                            yetSend = true;
                        } catch (Exception e) {
                            MyLogger.error("Main", "sendLogs", "impossibile inviare i file dei log [exception]:[" + e.getMessage() + "]");
                            s = "Impossibile inviare i file dei log (Eccezione MyLog)";
                            return s;
                        }
                    }
                    s = null;
                } catch (Exception e) {
                    MyLogger.error("Main", "onCreate:sendLogsTask", "Errore generico [exception]:[" + e.getMessage() + "]");
                    s = "Impossibile  inviare i file dei log (Errore non Previsto)";
                }
                return s;
            }

            protected void onPostExecute(final String result) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (result != null) {
                    MyLogger.error("Main", "onCreate:sendLogsTask", "Impossibbile inviare i logs");
                    showToastMsg("Impossibile inviare i logs");
                } else {
                    MyLogger.info("Main", "onCreate:sendLogsTask", "Logs inviati");
                    showToastMsg("Invio logs eseguito");
                }
            }
        }.execute();
    }

    /**
     * Utility method that starts the printer service
     */
    private void startServizio() {
        MyLogger.info("Main", "startServizio", "Avvio il servizio di bluetooth");
        if (!started) {
            started = true;
            startService(serviceIntent);
        }
    }

    /**
     * Method that updates the windows list
     */
    private void updateWindowList() {
        /*task asincrono che permette di aggiornare la lista degli sportelli
                  */
        new AsyncTask<Void, Void, String>() {
            // sportelli caricati in background, passati alla lista mostrata nel thread principale
            private List<Window> loaded;

            @Override
            protected void onPreExecute() {
                progress.setMessage("Aggiornamento Lista Sportelli!\nAttendere...");
                progress.show();
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        errorText.setText("");
                    }
                });
                // fermo il timer
                timer = false;
                // A pending timed refresh is removed so it does not fire while this refresh runs;
                // onPostExecute re-arms the timer.
                myHandlerTimer.removeCallbacks(updateWindowsList);
            }

            protected String doInBackground(Void... params) {
                String s;
                try {
                    MyLogger.info("Main", "updateWindowList", "Inizializzo il database");
                    //inizializzo la connessione al database
                    GestioneDB gdb = GestioneDB.getInstance(getApplicationContext());
                    // Without an agency the task reports "restart" and onPostExecute recreates the
                    // activity, whose startup task reads the agency from the database or opens
                    // FirstTimeActivity.
                    if (agency == null) {
                        MyLogger.info("Main", "updateWindowList", "Non esiste un'agenzia associata, riavvio l'app");
                        s = "restart";
                    } else {
                        MyLogger.info("Main", "updateWindowList", "Chiamo il webservice per richiedere il token per l'agenzia:[" + agency.getId() + "]");
                        String token = CallWS.associateAgency(String.valueOf(agency.getId()), agency.getPin());
                        agency.setToken(token);
                        MyLogger.info("Main", "updateWindowList", "Token generato");
                        MyLogger.info("Main", "updateWindowList", "Aggiorno i valori dell'agenzia nel database");
                        boolean update = gdb.updateAgenzia(agency.getId(), agency.getName(),
                                agency.getPin(), agency.getToken(), String.valueOf(agency.getCounterOffLine()));
                        if (!update) {
                            //non è stato possibile inserire l'agenzia nel db
                            MyLogger.error("Main", "onCreate:load windows", "Impossibile aggiornare l'agenzia nel database");
                            s = "Impossibile aggiornare gli sportelli";
                        } else {
                            /********************************************************************
                             Se tutto va bene con il database allora aggiorno la lista
                             si fa una richiesta al webservice.
                             ********************************************************************/
                            MyLogger.info("Main", "onCreate:load windows", "Aggiorno la lista degli spotelli chiamando il web service");
                            // Results are collected in loaded on the background thread and copied
                            // into windows only inside runnables posted to the UI thread, so the
                            // adapters' list changes on the main thread.
                            loaded = new ArrayList<>();
                            loaded.addAll(CallWS.getWindows(String.valueOf(agency.getId()), agency.getToken()));
                            if (loaded.isEmpty()) {
                                //il webservice non ha restituito lo sportello
                                //quindi prendiamo l'ultima versione del database
                                List<String> win = gdb.getWindows();
                                for (String sportello : win) {
                                    //il formato è idSportello#Nome#Informazioni#Lettera
                                    Window w = new Window();
                                    w.setId(sportello.split("#")[0]);
                                    w.setNome(sportello.split("#")[1]);
                                    w.setInfo(sportello.split("#")[2]);
                                    w.setLettera(sportello.split("#")[3]);
                                    loaded.add(w);
                                }
                            } else {
                                MyLogger.info("Main", "onCreate:load windows", "Inserisco gli sportelli nel db");
                                gdb.inserisciSportelli(loaded);
                            }
                            s = null;
                        }
                    }
                } catch (CallWSException e) {
                    MyLogger.error("Main", "updateWindowList", "Errore del web service di stampa" +
                            " [exception]:[" + e.getMessage() + "]");
                    s = "Impossibile aggiornare gli sportelli (Errore WebService)";
                } catch (DBException e) {
                    MyLogger.error("Main", "updateWindowList", "Errore di connessione al database" +
                            " [exception]:[" + e.getMessage() + "]");
                    s = "Impossibile aggiornare gli sportelli (Errore Database)";
                } catch (Exception e) {
                    MyLogger.error("Main", "updateWindowList", "Errore generico [exception]:[" + e.getMessage() + "]");
                    s = "Impossibile aggiornare gli sportelli (Errore non Previsto)";
                }
                return s;
            }

            protected void onPostExecute(final String result) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                if (result != null) {
                    if (result.equals("restart")) {
                        MyLogger.error("Main", "updateWindowList", "Riavvio l'app");
                        myHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // fermo il timer
                                timer = null;
                                myHandlerTimer.removeCallbacks(updateWindowsList);
                                recreate();
                            }
                        });
                        return;
                    }
                    MyLogger.error("Main", "updateWindowList", "Errore nell'aggiornamento degli sportelli");
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // On failure windows is replaced only if loaded was created: a failure
                            // in the token or agency update keeps the current list, while a
                            // failure after loaded was created shows whatever it holds, which may
                            // be empty.
                            if (loaded != null) {
                                windows.clear();
                                windows.addAll(loaded);
                            }
                            errorText.setText(result);
                            windowAdapter_gt_three.notifyDataSetChanged();
                            windowAdapter_e_three.notifyDataSetChanged();
                            windowAdapter_le_two.notifyDataSetChanged();
                            // The timer is re-armed on failure too, so another attempt follows ten
                            // minutes later.
                            reloadWindowsListTimer();
                        }
                    });
                } else {
                    MyLogger.info("Main", "updateWindowList", "Aggiornamento della lista sportelli avvenuto con successo");
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // On success loaded is never null, because null is returned only after
                            // it was filled. The adapter is then chosen by count as in startup,
                            // and the printer service is started again if an earlier failure
                            // stopped it and cleared started.
                            windows.clear();
                            windows.addAll(loaded);
                            if (windows.size() > 3) {
                                windowsList.setAdapter(windowAdapter_gt_three);
                                windowAdapter_gt_three.notifyDataSetChanged();
                            } else if (windows.size() == 3) {
                                windowsList.setAdapter(windowAdapter_e_three);
                                windowAdapter_e_three.notifyDataSetChanged();
                            } else {
                                windowsList.setAdapter(windowAdapter_le_two);
                                windowAdapter_le_two.notifyDataSetChanged();
                            }
                            reloadWindowsListTimer();
                            MyLogger.info("Main", "updateWindowList", "Avvio il servizio di bluetooth, se non già avviato");
                            //riaccendo il servizio bluetooth se per qualche motivo si è spento
                            startServizio();
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Metodo che alla scadenza dei 10 minuti ricarica la lista degli sportelli.
     */
    private void reloadWindowsListTimer() {
        // Schedules only when timer is false: null (suspended) and true (already pending) both
        // leave things unchanged, so repeated calls from onUserInteraction add no extra callbacks.
        if (timer != null && !timer) {
            MyLogger.info("Main", "reloadWindowsListTimer", "Avvio il timer che permette di ricaricare gli sportelli attivi");
            timer = true;
            // 600000 ms is ten minutes; timer stays true until updateWindowList sets it back to
            // false.
            myHandlerTimer.postDelayed(updateWindowsList, 600000);
        }
    }

    /**
     * Method that remove all navigation option
     */
    private void hide() {
        //stampo a livello di log
        MyLogger.info("Main", "hide", "Avvio il processo hide");
        // Hide UI first
        ActionBar actionBar = getSupportActionBar();
        // The support action bar is hidden directly, and the system bars by the runnable posted
        // next.
        if (actionBar != null && actionBar.isShowing()) {
            actionBar.hide();
        }

        // Schedule a runnable to remove the status and navigation bar
        mHideHandler.post(mHidePart2Runnable);
    }

    /**
     * Metodo che mostra un MSG Toast o con il metodo TOAST normale oppure utilizzando
     * una dialog con un overlay personalizzabile.
     *
     * @param message che si vuole mostrare a schermo all'utente
     */
    private void showToastMsg(String message) {
        // Shows a short toast together with a non-cancelable panel-style dialog that a delayed
        // runnable on myHandler dismisses after LONGTIME (3.5 s).
        final Toast to = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        to.show();
        final Dialog overlayDialog = new Dialog(MainActivity.this, android.R.style.Theme_Panel);
        overlayDialog.setCancelable(false);
        overlayDialog.show();
        myHandler.postDelayed(new Runnable() {
            public void run() {
                if (overlayDialog != null && overlayDialog.isShowing()) {
                    overlayDialog.dismiss();
                }
            }
        }, LONGTIME);
    }

    /**
     * Metodo che attraverso l'utilizzo di ringtone permette di avvisare l'utente dell'arresto
     * imprevisto dell'applicazione.
     */
    private void sendAlarm() {
        MyLogger.info("Main", "sendAlarm", "eseguo allarme");
        // Plays the default alarm ringtone; each call creates a new Ringtone and keeps it in ring,
        // which stopAlarm later stops.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        ring = RingtoneManager.getRingtone(getApplicationContext(), notification);
        ring.play();
    }

    /**
     * Method che permette di bloccare il ringtone se precedentemente avviato
     */
    private void stopAlarm() {
        // Stops the ringtone only if one was created and is playing; called on every user
        // interaction.
        if (ring != null && ring.isPlaying()) {
            ring.stop();
        }
    }

}
