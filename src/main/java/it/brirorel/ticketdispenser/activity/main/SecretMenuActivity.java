/*
 * Runs a hidden maintenance menu: each button handler ends this screen with a result code and a
 * "msg" or "error" extra for the activity that launched it, and some handlers first run work on an
 * AsyncTask. Codes 20 to 25 report success and -21, -23 and -25 report failure. Each background
 * task follows the same path: onPreExecute shows the shared progress dialog, doInBackground
 * returns null on success or a user-facing error text, and onPostExecute dismisses the dialog and
 * posts setResult plus finish on myHandler. onCreate must run first, because every handler uses
 * progress and myHandler and the print path uses agency. In the update flow, a URL from the web
 * service that starts with '#' asks for a database reset before the update.
 */
package it.brirorel.ticketdispenser.activity.main;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import it.brirorel.ticketdispenser.R;
import it.brirorel.ticketdispenser.bluetooth.socket.Printer;
import it.brirorel.ticketdispenser.db.helper.GestioneDB;
import it.brirorel.ticketdispenser.exception.Bluetooth.BluetoothConnectionError;
import it.brirorel.ticketdispenser.exception.Bluetooth.BluetoothPrintError;
import it.brirorel.ticketdispenser.exception.Converter.StringToBmpException;
import it.brirorel.ticketdispenser.exception.Database.DBException;
import it.brirorel.ticketdispenser.exception.WebService.CallWSException;
import it.brirorel.ticketdispenser.network.service.CallWS;
import it.brirorel.ticketdispenser.util.bean.Agency;
import it.brirorel.ticketdispenser.util.bean.Ticket;
import it.brirorel.ticketdispenser.util.converter.TicketToBmp;
import it.brirorel.ticketdispenser.util.logger.MyLogger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity to manage the secret menu of the app
 * Features allowed are:
 * - Close (return to the MainActivity to close the app)
 * - Print (execute a printing of test)
 * - UpdateWindows (return to the MainActivity to update the windows)
 * - SendLog (return to the MainActivity to send the log)
 * - ResetApp (reset db of the app)
 * - UpdateApp (ask WS if exist new app, download it and reset app if required)
 * - ExitMenu (return to the MainActivity)
 */
public class SecretMenuActivity extends AppCompatActivity {
    /**
     * Dialog showed when operation in progress
     */
    private ProgressDialog progress;

    /**
     * Agency Instance
     */
    private Agency agency;

    /**
     * Handler of the main thread
     */
    private Handler myHandler;

    /**
     * Builds the single progress dialog that every task reuses, so each onPreExecute only changes
     * its message before showing it. The dialog cannot be cancelled and spins indefinitely, which
     * keeps the user from pressing other buttons while work runs. The no-argument Handler is
     * created here on the main thread, so every Runnable later posted to it also runs on the main
     * thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_secret_menu);
        // Initialize Progress Dialog properties
        this.progress = new ProgressDialog(this);
        this.progress.setMessage("ATTENDERE...");
        this.progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.progress.setMax(100);
        this.progress.setCancelable(false);
        this.progress.setIndeterminate(true);
        myHandler = new Handler();
        // getExtras returns null when the launching intent carries no extras; agency then stays
        // null and is passed as null to the ticket conversion.
        Bundle bundleResult = getIntent().getExtras();
        if (bundleResult != null) {
            this.agency = (Agency) bundleResult.getSerializable("agency");
        }
    }

    /**
     * Reuses the launching intent as the result intent, so any extras it arrived with, such as
     * "agency", go back to the caller together with "msg".
     */
    public void onCloseAppButtonClick(View v) {
        MyLogger.info("SecretMenuActivity", "onCloseAppButtonClick", "Ritorno alla Main Activity per la chiusura dell'app 20 (CloseApp");
        Intent toMainActivity = getIntent();
        toMainActivity.putExtra("msg", "Arrivederci!");
        // The caller reads code 20 as the close request; finish then delivers this result.
        setResult(20, toMainActivity);
        finish();
    }

    /**
     * Call asyncTask to print with the thermal printer
     */
    public void onPrintButtonClick(View v) {

        // Builds a test ticket, renders it to a bitmap and sends it to the Bluetooth printer off
        // the main thread. A null return means the print succeeded and ends with code 21; any
        // message ends with code -21.
        new AsyncTask<Void, Void, String>() {
            // Set in doInBackground; only that method uses it.
            private Ticket ticket;

            @Override
            protected void onPreExecute() {
                // The message is overwritten because the same dialog is shared with the update and
                // reset tasks.
                progress.setMessage("Stampa Ticket in corso...");
                progress.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                String errorMessage = null;
                try {
                    MyLogger.info("SecretMenuActivity", "printTestTicket", "Creazione Ticket Prova");
                    // Fixed code that marks the ticket as a test print.
                    String codice = "XX999";
                    // Pattern gives day/month/year and 24-hour hours:minutes in the device's
                    // default time zone, built fresh on each run.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                    String data = sdf.format(new Date());
                    ticket = new Ticket();
                    ticket.setIdSportello(null);
                    ticket.setCodice(codice);
                    ticket.setData(data);
                    ticket.setSync(false);
                    MyLogger.info("SecretMenuActivity", "printTestTicket", "Chiamo il convert del ticket in immagine");
                    // The second argument is passed as null. A null bitmap is turned into an error
                    // message instead of an exception, so the catch blocks never see that case.
                    Bitmap image = TicketToBmp.convert(agency, null, ticket);
                    if (image != null) {
                        MyLogger.info("SecretMenuActivity", "printTestTicket", "Invio l'immagine alla stampante bluetooth");
                        // The connection is reset only when the printer reports it is not
                        // connected, so a live connection is reused.
                        if (!Printer.isConnected()) {
                            MyLogger.info("SecretMenuActivity", "printTestTicket", "Resetto connessione");
                            Printer.reset();
                        }
                        // The image is sent before the cut command, so the paper is cut after the
                        // ticket is printed.
                        Printer.createSocket().printImage(image);
                        Printer.createSocket().cutPaper();
                    } else {
                        errorMessage = "Impossibile stampare il biglietto (Immagine non Creata)";
                    }
                } catch (StringToBmpException e) {
                    MyLogger.error("SecretMenuActivity", "printTestTicket", "Errore durante la conversione in immagine [exception]:[" + e.getMessage() + "]");
                    errorMessage = "Impossibile stampare il biglietto (Errore Conversione)";
                } catch (BluetoothPrintError | BluetoothConnectionError e) {
                    MyLogger.error("SecretMenuActivity", "printTestTicket", "Errore della connessione bluetooth [exception]:[" + e.getMessage() + "]");
                    errorMessage = "Impossibile stampare il biglietto (Errore Bluetooth)";
                } catch (Exception e) {
                    MyLogger.error("SecretMenuActivity", "printTestTicket", "Errore generico [exception]:[" + e.getMessage() + "]");
                    errorMessage = "Impossibile stampare il biglietto (Errore non Previsto)";
                }
                return errorMessage;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread; the guard avoids dismissing a dialog that is not
                // showing.
                if (progress != null && progress.isShowing()) progress.dismiss();
                if (result != null) {
                    final String msg = result;
                    // setResult and finish run in a later main-loop turn, after onPostExecute has
                    // returned.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MyLogger.info("SecretMenuActivity", "printTestTicket", "Ritorno alla Main Activity con un errore -21 (PrintError)");
                            // The error text goes back under "error", while success uses "msg";
                            // the caller tells them apart by key and by the sign of the code.
                            Intent toMainActivity = getIntent();
                            toMainActivity.putExtra("error", msg);
                            setResult(-21, toMainActivity);
                            finish();
                        }
                    });
                } else {
                    MyLogger.info("SecretMenuActivity", "printTestTicket", "Stampa effettuata");
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MyLogger.info("SecretMenuActivity", "printTestTicket", "Ritorno alla Main Activity con un codice positivo 21 (Print)");
                            Intent toMainActivity = getIntent();
                            toMainActivity.putExtra("msg", "Stampa effettuata");
                            setResult(21, toMainActivity);
                            finish();
                        }
                    });
                }

            }
        }.execute();
    }


    /**
     * Does no work here: it only returns code 22 so the caller can refresh the windows.
     */
    public void onUpdateWindowButtonClick(View v) {
        MyLogger.info("SecretMenuActivity", "onUpdateWindowButtonClick", "Ritorno alla Main Activity per l'aggiornamento degli sportelli (UpdateWindow");
        Intent toMainActivity = getIntent();
        toMainActivity.putExtra("msg", "Aggiornamento Sportelli!");
        setResult(22, toMainActivity);
        finish();
    }

    /**
     * Call asyncTask to do a update check with the ws
     */
    public void onCheckUpdateButtonClick(View v) {
        // Asks the web service whether a newer build exists for the installed version and
        // downloads it if so. On the main thread it then chooses between a reset followed by
        // update code 23, update code 23 directly, or -23 when nothing was found or a call failed.
        new AsyncTask<Void, Void, String>() {
            // url and downApk are written in doInBackground and read later on the main thread;
            // AsyncTask makes values written in doInBackground visible to onPostExecute.
            private String url = null;
            // Stays false unless a URL was returned and downloadUpdate reported true.
            private boolean downApk = false;

            @Override
            protected void onPreExecute() {
                progress.setMessage("Ricerca Aggiornamento in Corso...");
                progress.show();
            }

            @Override
            protected String doInBackground(Void... params) {
                String errorMessage = null;
                try {
                    MyLogger.info("SecretMenuActivity", "onCheckUpdateButtonClick", "Ricerca aggiornamenti");
                    // Sends the installed versionName to the service. A failing package lookup
                    // lands in the generic catch below.
                    String versione = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
                    // A null return means no update; a value starting with '#' means a reset is
                    // required.
                    url = CallWS.checkUpdate(versione);
                    if (url != null) {
                        MyLogger.info("SecretMenu", "onCheckUpdateButtonClick:checkUpdate", "Scarico il file di aggiornamento");
                        // the package is at the url without the '#' that asks for a reset
                        downApk = CallWS.downloadUpdate(url.startsWith("#") ? url.substring(1) : url);
                    }
                } catch (CallWSException e) {
                    // Any CallWSException, from either the check or the download, gives the same
                    // message text.
                    MyLogger.error("SecretMenuActivity", "onCheckUpdateButtonClick", "Errore di connessione al database [exception]:[" + e.getMessage() + "]");
                    errorMessage = "Impossibile aggiornare l'app (Errore Database)";
                } catch (Exception e) {
                    MyLogger.error("SecretMenuActivity", "onCheckUpdateButtonClick", "Errore generico [exception]:[" + e.getMessage() + "]");
                    errorMessage = "Impossibile aggiornare l'app (Errore non Previsto)";
                }
                return errorMessage;
            }

            @Override
            protected void onPostExecute(String msg) {
                // From here url, downApk and the error message together decide among four
                // outcomes.
                if (progress != null && progress.isShowing()) progress.dismiss();
                if (msg != null) {
                    final String mess = msg;
                    // Both a failed search and a search with no update end with code -23; only the
                    // "error" text tells them apart.
                    MyLogger.error("SecretMenuActivity", "onCheckUpdateButtonClick", "Impossibbile ricercare l'aggiornamento");
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            MyLogger.info("SecretMenuActivity", "onCheckUpdateButtonClick", "Ritorno alla Main Activity con un errore -23 (ResetError)");
                            Intent toMainActivity = getIntent();
                            toMainActivity.putExtra("error", mess);
                            setResult(-23, toMainActivity);
                            finish();
                        }
                    });
                } else {
                    MyLogger.info("SecretMenuActivity", "onCheckUpdateButtonClick", "Ricerca Aggiornamento Riuscito");
                    // The check on url runs one posted turn later, and the reset decision one turn
                    // after that, through the nested post below.
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (url != null) {
                                myHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A leading '#' means the app must be reset before updating
                                        boolean reset = false;
                                        // A value of "#abc" sets reset to true and leaves url as
                                        // "abc"; a value without '#' is left unchanged.
                                        if (url.startsWith("#")) {
                                            reset = true;
                                            url = url.substring(1);
                                        }
                                        // The reset dialog appears only when a reset is required
                                        // and the download reported success. Every other
                                        // combination, including a '#' URL whose download returned
                                        // false, takes the else branch and returns code 23 with no
                                        // reset.
                                        if (reset && downApk) {
                                            MyLogger.info("SecretMenu", "onCheckUpdateButtonClick:resetApp", "E' necessario un reset prima dell'aggiornamento");
                                            // The dialog cannot be dismissed by tapping outside
                                            // it, so the user must answer. NO leaves the menu open
                                            // with no result set.
                                            new AlertDialog.Builder(SecretMenuActivity.this).setMessage("Confermi il Reset?").setCancelable(false).setPositiveButton("SÌ", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Runs the same database reset as
                                                    // onResetAppButtonClick, but ends with update code
                                                    // 23 instead of 25.
                                                    new AsyncTask<Void, Void, String>() {

                                                        @Override
                                                        protected void onPreExecute() {
                                                            progress.setMessage("Reset App!\nAttendere...");
                                                            progress.show();
                                                        }

                                                        @Override
                                                        protected String doInBackground(Void... params) {
                                                            String errorMessage = null;
                                                            try {
                                                                MyLogger.info("SecretMenuActivity", "onCheckUpdateButtonClick:resetApp", "Avvio reset dell'app");
                                                                // Uses the instance returned by
                                                                // GestioneDB.getInstance for the application
                                                                // context, not for this activity.
                                                                GestioneDB gdb = GestioneDB.getInstance(getApplicationContext());
                                                                gdb.reset();
                                                            } catch (DBException e) {
                                                                MyLogger.error("SecretMenuActivity", "onCheckUpdateButtonClick:resetApp", "Errore di connessione al database [exception]:[" + e.getMessage() + "]");
                                                                errorMessage = "Impossibile resettare l'app (Errore Database)";
                                                            } catch (Exception e) {
                                                                MyLogger.error("SecretMenuActivity", "onCheckUpdateButtonClick:resetApp", "Errore generico [exception]:[" + e.getMessage() + "]");
                                                                errorMessage = "Impossibile resettare l'app (Errore non Previsto)";
                                                            }
                                                            return errorMessage;
                                                        }

                                                        @Override
                                                        protected void onPostExecute(String msg) {
                                                            if (progress != null && progress.isShowing()) progress.dismiss();
                                                            // A failed reset ends with -25 and skips the update,
                                                            // so the caller never gets code 23 in that case.
                                                            if (msg != null) {
                                                                final String mess = msg;
                                                                MyLogger.error("SecretMenu", "onCheckUpdateButtonClick:resetApp", "Impossibbile resettare il db");
                                                                myHandler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        MyLogger.info("SecretMenu", "onCheckUpdateButtonClick:resetApp", "Ritorno alla Main Activity con un errore -25 (ResetError)");
                                                                        Intent toMainActivity = getIntent();
                                                                        toMainActivity.putExtra("error", mess);
                                                                        setResult(-25, toMainActivity);
                                                                        finish();
                                                                    }
                                                                });

                                                            } else {
                                                                MyLogger.info("SecretMenu", "onCheckUpdateButtonClick:resetApp", "Avvio l'aggiornamento dell'app");
                                                                myHandler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        // Same result as the plain update branch below,
                                                                        // reached only after the database reset succeeded.
                                                                        Intent toMainActivity = getIntent();
                                                                        toMainActivity.putExtra("msg", "Avvio Aggiornamento!");
                                                                        setResult(23, toMainActivity);
                                                                        finish();
                                                                    }
                                                                });
                                                            }
                                                        }

                                                    }.execute();
                                                }
                                            }).setNegativeButton("NO", new DialogInterface.OnClickListener()
                                            {
                                                // Leaves the activity open; pressing the button
                                                // again repeats the whole search and download.
                                                public void onClick(final DialogInterface dialog, final int id) {
                                                }
                                            }).show();
                                        } else {
                                            MyLogger.info("SecretMenu", "onCheckUpdateButtonClick:update", "Avvio l'aggiornamento dell'app");
                                            myHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent toMainActivity = getIntent();
                                                    toMainActivity.putExtra("msg", "Avvio Aggiornamento!");
                                                    setResult(23, toMainActivity);
                                                    finish();
                                                }
                                            });
                                        }
                                    }
                                });
                            } else {
                                // No update found: this runs directly in the first posted
                                // Runnable, with no further post, and returns -23 plus a fixed
                                // text.
                                MyLogger.info("SecretMenu", "onCheckUpdateButtonClick", "Ritorno alla Main Activity senza aggiornamento con codice -23");
                                Intent toMainActivity = getIntent();
                                toMainActivity.putExtra("error", "Nessun Aggiornamento");
                                setResult(-23, toMainActivity);
                                finish();
                            }
                        }
                    });

                }
            }

        }.execute();
    }

    /**
     * Does no work here: the caller reads code 24 and sends the logs itself.
     */
    public void onSendLogButtonClick(View v) {
        MyLogger.info("SecretMenuActivity", "onSendLogButtonClick", "Ritorno alla Main Activity per l'invio dei Log codice 24");
        Intent toMainActivity = getIntent();
        toMainActivity.putExtra("msg", "Invio Log");
        setResult(24, toMainActivity);
        finish();
    }

    /**
     * Asks for confirmation and then resets the database off the main thread, returning 25 on
     * success or -25 with the error text. The DBException and generic catches make doInBackground
     * always return, so the dialog is always dismissed.
     */
    public void onResetAppButtonClick(View v) {
        new AlertDialog.Builder(SecretMenuActivity.this).setMessage("Confermi il Reset?").setCancelable(false).setPositiveButton("SÌ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected void onPreExecute() {
                        progress.setMessage("Reset App!\nAttendere...");
                        progress.show();
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        String errorMessage = null;
                        try {
                            MyLogger.info("SecretMenuActivity", "resetApp", "Avvio reset dell'app");
                            // GestioneDB.getInstance is called with the application context rather
                            // than this activity, even though the call is made from inside the
                            // task.
                            GestioneDB gdb = GestioneDB.getInstance(getApplicationContext());
                            gdb.reset();
                        } catch (DBException e) {
                            MyLogger.error("SecretMenuActivity", "resetApp", "Errore di connessione al database [exception]:[" + e.getMessage() + "]");
                            errorMessage = "Impossibile resettare l'app (Errore Database)";
                        } catch (Exception e) {
                            MyLogger.error("SecretMenuActivity", "resetApp", "Errore generico [exception]:[" + e.getMessage() + "]");
                            errorMessage = "Impossibile resettare l'app (Errore non Previsto)";
                        }
                        return errorMessage;
                    }

                    @Override
                    protected void onPostExecute(final String msg) {
                        if (progress != null && progress.isShowing()) progress.dismiss();
                        if (msg != null) {
                            MyLogger.error("SecretMenuActivity", "resetApp", "Impossibbile resettare il db");
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MyLogger.info("SecretMenuActivity", "resetApp", "Ritorno alla Main Activity con un errore -25 (ResetError)");
                                    Intent toMainActivity = getIntent();
                                    toMainActivity.putExtra("error", msg);
                                    setResult(-25, toMainActivity);
                                    finish();
                                }
                            });

                        } else {
                            // The success path logs twice: once here and once inside the posted
                            // Runnable just before the result is set.
                            MyLogger.info("SecretMenuActivity", "resetApp", "App resettata");
                            myHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    MyLogger.info("SecretMenuActivity", "resetApp", "Ritorno alla Main Activity con codice positivo 25 (Reset)");
                                    Intent toMainActivity = getIntent();
                                    toMainActivity.putExtra("msg", "Reset DB Eseguito");
                                    setResult(25, toMainActivity);
                                    finish();
                                }
                            });
                        }
                    }

                }.execute();
            }
        }).setNegativeButton("NO", new DialogInterface.OnClickListener()
        {
            // Declining only closes the dialog; the menu stays open and no result is set.
            public void onClick(final DialogInterface dialog, final int id) {
            }
        }).show();
    }

    /**
     * No setResult call is made, so the caller gets the default RESULT_CANCELED (0) with no data.
     */
    public void onCloseMenuButtonClick(View v) {
        // Close activity
        finish();
    }

}
