/*
 * Holds one static Bluetooth RFCOMM connection to a paired printer and writes command bytes, text
 * and raster images to it. createSocket builds the single instance on first use. Its constructor
 * enables the adapter, picks the first bonded device whose name starts with "Thermal", connects
 * and primes the printer. reset closes the socket and drops the cached instance, so the next
 * createSocket reconnects. All print methods share the static btSocket and each begins by sending
 * INIZIALIZZA_STAMPANTE, so they can be called in any order once connected. printImage uses
 * recollectSlice and shouldPrintColor to turn pixels into 24-row bands, and printStatus composes a
 * status ticket on a background thread, ending with cutPaper.
 */
package it.brirorel.ticketdispenser.bluetooth.socket;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import it.brirorel.ticketdispenser.db.helper.GestioneDB;
import it.brirorel.ticketdispenser.exception.Bluetooth.BluetoothConnectionError;
import it.brirorel.ticketdispenser.exception.Bluetooth.BluetoothPrintError;
import it.brirorel.ticketdispenser.network.service.CallWS;
import it.brirorel.ticketdispenser.util.logger.MyLogger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class Printer {

    /**
     * Cached result of createSocket: null until the first successful construction, and null again
     * after reset.
     */
    private static Printer instance;

    private static BluetoothAdapter btAdapter;
    /**
     * Shared by every print method. It is null before any connection and is set back to null when
     * connecting fails; writes through a null socket throw inside the print methods and surface as
     * BluetoothPrintError.
     */
    private static BluetoothSocket btSocket;
    private static BluetoothDevice btDevice = null;
    /**
     * Set true only after connect() succeeds, and false only when the adapter stays disabled.
     * reset and connection exceptions leave it unchanged.
     */
    private static boolean isConnected;

    private static final byte[] INIZIALIZZA_STAMPANTE = {27, 64};
    private static final byte[] NUOVA_RIGA = {10};

    /**
     * The code sends this before each image band, followed by a two-byte column count, low byte
     * first, and then three bytes per column.
     */
    private static final byte[] SELECT_BIT_IMAGE_MODE =
            {0x1B, 0x2A, 33};
    private static final byte[] SET_LINE_SPACE_24 =
            {0x1B, 0x33, 24};
    private static final byte[] SET_LINE_SPACE_30 =
            {0x1B, 0x33, 30};
    private static final byte[] TAGLIA_TICKET = {0x1D, 0x56, 0};

    //metodi privati

    private Printer() throws BluetoothConnectionError {
        MyLogger.info("Printer", "Printer", " Creazione Printer");

        // btAdapter è il bluetooth dello smartphone
        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // appena creo il socket abilito il bluteooth
        if (!btAdapter.isEnabled()) {
            MyLogger.info("Printer", "Printer", "Abilito il bluetooth");
            btAdapter.enable();
            btAdapter.getState();
        }
        // Checked again after the enable attempt. If the adapter still reports disabled,
        // construction fails and createSocket caches no instance.
        if (!btAdapter.isEnabled()) {
            // controllo che sia abilitato
            MyLogger.error("Printer","Printer","Impossibile connettersi alla stampante");
            isConnected = false;
            throw new BluetoothConnectionError("Impossibile connettersi alla stampante");
        }
        MyLogger.info("Printer", "Printer", "ricerca dispositivi bluetooth");
        Iterator<BluetoothDevice> bdIterator = btAdapter.getBondedDevices().iterator();

        // The first bonded device whose name starts with "Thermal" wins, and devices with a null
        // name are skipped. If none matches, btDevice keeps its previous value, which is null on
        // the first construction. With null, the constructor returns normally without opening a
        // socket.
        while (bdIterator.hasNext()) {
            // cerco tra i dispositivi con i quali abbiamo fatto il pairing
            BluetoothDevice device = bdIterator.next();
            //Controllo che il nome inizi con Thermal
            if (device.getName() != null && device.getName().startsWith("Thermal")) {
                MyLogger.info("Printer", "Printer", "trovata la stampante");
                btDevice = device;
                break;
            }
        }
        if (btDevice != null) {
            MyLogger.info("Printer", "Printer", "creo il socket con la stampante");
            try {
                // crea il socket con la stampante usando il primo UUID del dispositivo
                btSocket = btDevice.createRfcommSocketToServiceRecord(btDevice.getUuids()[0].getUuid());
                // interrompo la discovery prima di avviare la connessione
                btAdapter.cancelDiscovery();
                // devo connettere il socket
                btSocket.connect();
                isConnected = true;
                // dopo la connessione prima si inizializza la stampante
                MyLogger.info("Printer","Printer", "dopo connesso stampo una riga vuota, come inizializzazione");
                btSocket.getOutputStream().write(INIZIALIZZA_STAMPANTE);
                // poi stampo una riga vuota
                btSocket.getOutputStream().write(NUOVA_RIGA);
            } catch (Exception e) {
                // Any failure in the block, including a device whose getUuids() is null or empty,
                // closes and clears the shared socket, clears the adapter and becomes a
                // BluetoothConnectionError. createSocket then caches nothing, and the next call
                // starts again from scratch.
                reset();
                btSocket = null;
                btAdapter = null;
                MyLogger.error("Printer","Printer","Impossibile connettersi alla stampante: [" + e.getMessage() + "]");
                throw new BluetoothConnectionError("Impossibile connettersi alla stampante: [" + e.getMessage() + "]");
            }
        }
    }

    //metodi pubblici
    /**
     * Restituisce il socket che abbiamo gia creato o lo crea (nel caso non sia stato  gia creato)
     * @return l'istanza di Printer
     */
    public synchronized static Printer createSocket() throws BluetoothConnectionError {
        MyLogger.info("Printer","createSocket","Avvio create Socket");
        // The method is synchronized, so concurrent first callers share one construction. On
        // failure, instance stays null and the exception is rethrown, so every later call tries to
        // connect again.
        if(instance == null) {
            try {
                MyLogger.info("Printer","createSocket","creo un socket");
                instance = new Printer();
            }catch (BluetoothConnectionError ex) {
                MyLogger.error("Printer","createSocket"," Impossibile creare il socket: [" + ex.getMessage() + "]");
                throw ex;
            }
        }
        MyLogger.info("Printer","createSocket","restituisco il socket");
        return instance;
    }

    /**
     * Mi dice se il socket con la stampante e' connesso o meno.
     * @return true se la connessione con la stampante e' riuscita
     */
    public static boolean isConnected() {
        return isConnected;
    }


    /**
     * Resetta lo stato di connessione (e cioè mette l'istanza a null)
     */
    public synchronized static void reset() {
        MyLogger.info("Printer","reset"," resetto connessione");
        // The cached instance is cleared and the socket closed, so the next createSocket opens a
        // new connection. btSocket, btAdapter, btDevice and isConnected keep their values.
        try {
            if (btSocket != null) btSocket.close();
        } catch (IOException e) {
            MyLogger.error("Printer","reset"," Impossibile chiudere il socket: [" + e.getMessage() + "]");
        }
        instance = null;
    }

    /**
     * Stampa lo status del ticket: app, agenzia, wi-fi, sportelli, bluetooth, data corrente.
     * Stampa tramite un AsyncTask
     */
    public void printStatus(final Context context) {
        MyLogger.info("Printer", "printStatus", " inizio metodo");

        // The work runs on an AsyncTask, so printStatus returns before anything is printed. The
        // result string from doInBackground goes to an empty onPostExecute, so failures are only
        // logged.
        new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {

            }

            /**
             * Sul thread in background faccio la stampa. NON POSSO toccare l'interfaccia utente qui,
             * infatti se provo ad aggiornare un elemento grafico da doInBackGround va in errore.
             * @param params
             * @return null se la stampa riesce, "error" altrimenti
             */
            @Override
            protected String doInBackground(Void... params) {

                // Any write failure in the outer try aborts the rest of the ticket. The inner
                // tries for Wi-Fi, agency and windows catch failures of their data source, print a
                // fallback line and continue. A write that fails inside one of those catch blocks
                // still reaches the outer catch.
                try {
                    MyLogger.info("Printer", "printStatus", " inizializzo la stampante");
                    btSocket.getOutputStream().write(INIZIALIZZA_STAMPANTE);

                    // stampo lo status
                    MyLogger.info("Printer", "printStatus", "stampo il testo e vado a capo");

                    // faccio la stampa del titolo
                    String versione = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                    String title = "STATUS APP - "+"VER: "+versione;
                    btSocket.getOutputStream().write(title.getBytes());
                    btSocket.getOutputStream().write(NUOVA_RIGA);
                    btSocket.getOutputStream().write(NUOVA_RIGA);


                    //stampo la data corrente
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    String data = "DATA: " + sdf.format(new Date());
                    btSocket.getOutputStream().write(data.getBytes());
                    btSocket.getOutputStream().write(NUOVA_RIGA);
                    btSocket.getOutputStream().write(NUOVA_RIGA);

                    // stampo lo status del bluetooth
                    String bluetooth = "BLUETOOTH STATUS: OK";
                    btSocket.getOutputStream().write(bluetooth.getBytes());
                    btSocket.getOutputStream().write(NUOVA_RIGA);
                    btSocket.getOutputStream().write(NUOVA_RIGA);


                    // stampo lo status del WI-FI
                    try {
                        // Any exception from CallWS.checkWiFI counts as Wi-Fi down and adds the
                        // TICKET line. The two newlines after the block follow either branch.
                        CallWS.checkWiFI();
                        String WIFI = "WI-FI STATUS: OK";
                        btSocket.getOutputStream().write(WIFI.getBytes());
                    } catch (Exception e) {
                        String WIFI = "WI-FI STATUS: K.O. ";
                        btSocket.getOutputStream().write(WIFI.getBytes());
                        btSocket.getOutputStream().write(NUOVA_RIGA);
                        btSocket.getOutputStream().write(NUOVA_RIGA);
                        String modalitaTicketSostituivo = "TICKET: MODALITA' TICKET SOSTITUTIVO ";
                        btSocket.getOutputStream().write(modalitaTicketSostituivo.getBytes());
                    }
                    btSocket.getOutputStream().write(NUOVA_RIGA);
                    btSocket.getOutputStream().write(NUOVA_RIGA);


                    //stampo l'agenzia
                    try {
                        GestioneDB gdb = GestioneDB.getInstance(context);
                        String agenzia = gdb.getAgency();
                        // The printed value is the second '#'-separated field: "x#A1#y" prints
                        // "AGENZIA: A1". A null agency, or one with no '#', throws and prints the
                        // database-error line instead.
                        String printAgenzia= "AGENZIA: "+agenzia.split("#")[1];
                        btSocket.getOutputStream().write(printAgenzia.getBytes());
                    } catch (Exception e) {
                        String agencyInfo = "AGENZIA : ERRORE DATABASE";
                        btSocket.getOutputStream().write(agencyInfo.getBytes());
                    }
                    btSocket.getOutputStream().write(NUOVA_RIGA);
                    btSocket.getOutputStream().write(NUOVA_RIGA);


                    // stampo i sportelli
                    try {
                        GestioneDB gdb = GestioneDB.getInstance(context);
                        List<String> sportelli = gdb.getWindows();
                        Iterator<String> iteratorSportelli = sportelli.iterator();
                        String titoloSportelli = "SPORTELLI";
                        btSocket.getOutputStream().write(titoloSportelli.getBytes());
                        btSocket.getOutputStream().write(NUOVA_RIGA);
                        while (iteratorSportelli.hasNext()) {
                            String sportello = iteratorSportelli.next();
                            // Each window entry prints its fourth and second '#'-separated fields
                            // behind a run of spaces: "1#B#C#D" becomes the spaces followed by
                            // "D:B". An entry with fewer than four fields throws; the error line
                            // is then printed after the entries already written.
                            String printSportello = "           " + sportello.split("#")[3]+":"+sportello.split("#")[1];
                            btSocket.getOutputStream().write(printSportello.getBytes());
                            btSocket.getOutputStream().write(NUOVA_RIGA);

                        }
                    } catch (Exception e) {
                        String agencyInfo = "SPORTELLI : ERRORE DATABASE";
                        btSocket.getOutputStream().write(agencyInfo.getBytes());
                    }


                    // Six blank lines feed the paper after the last text, before cutPaper runs.
                    btSocket.getOutputStream().write(NUOVA_RIGA);
                    btSocket.getOutputStream().write(NUOVA_RIGA);
                    btSocket.getOutputStream().write(NUOVA_RIGA);
                    btSocket.getOutputStream().write(NUOVA_RIGA);
                    btSocket.getOutputStream().write(NUOVA_RIGA);
                    btSocket.getOutputStream().write(NUOVA_RIGA);


                    // cutPaper throws BluetoothPrintError on failure, which the outer catch turns
                    // into the "error" result.
                    Printer.this.cutPaper();

                }
                catch(Exception e) {
                    MyLogger.error("Printer", "printStatus", " Impossibile stampare lo status");
                    return "error";
                }
                return null;

            }

            @Override
            protected void onPostExecute(String result) {

            }
        }.execute();
    }

    /**
     * Stampa una stringa sulla stampante. Prima inizializza la stampante e poi stampa il testo.
     * Se non riesce a stampare lancia un'eccezione
     *
     * @param text
     * @throws BluetoothPrintError
     */
    public void printString(String text) throws BluetoothPrintError {
        MyLogger.info("Printer", "printString", " inizio metodo");
        try{
            // inizializza la stampante
            MyLogger.info("Printer","printString"," inizializzo la stampante");
            // Each call re-primes the printer, so callers need no separate initialization.
            btSocket.getOutputStream().write(INIZIALIZZA_STAMPANTE);

            // stampo il testo e vado a capo
            MyLogger.info("Printer","printString","stampo il testo e vado a capo");
            // getBytes() encodes with the platform default charset. A null text or a failed write
            // is logged with the text and rethrown as BluetoothPrintError.
            btSocket.getOutputStream().write(text.getBytes());
            btSocket.getOutputStream().write(NUOVA_RIGA);
        } catch (Exception e) {
            // se non riesco a stampare il testo
            MyLogger.error("Printer","printString"," Impossibile stampare il testo: [" + text + "]");
            throw new BluetoothPrintError("mpossibile stampare il testo");
        }
    }

    /**
     * Stampa una immagine. Prima inizializza la stampante, poi la stampa, infine aggiunge
     * 4 righe vuote per separare un'immagine dall'altra
     *
     * @param image : immagine
     * @throws BluetoothPrintError : eccezione sollevata se si verifica un errore nella stampa
     */
    public void printImage(Bitmap image) throws BluetoothPrintError {
        MyLogger.info("Printer", "printImage", " inizio metodo  con [image]:[" + image + "]");
        try {

            MyLogger.info("Printer", "printImage", " inizializzo la stampante");
            btSocket.getOutputStream().write(INIZIALIZZA_STAMPANTE);

            // Un'intera immagine deve essere prima convertita in
            // un array 2D di RGB interi prima di essere stampata.
            int[][] pixels = new int[image.getHeight()][image.getWidth()];

            // The outer index is the row and the inner one the column, so getPixel takes (j, i).
            // An image W wide and H high becomes pixels[H][W].
            for (int i = 0; i < pixels.length; ++i) {
                for (int j = 0; j < pixels[i].length; ++j) {
                    pixels[i][j] = image.getPixel(j, i);
                }
            }


            // Line spacing stays at SET_LINE_SPACE_24 for all bands and is switched to
            // SET_LINE_SPACE_30 after the last one.
            btSocket.getOutputStream().write(SET_LINE_SPACE_24);

            int offset = 0;

            // Each pass prints one band of up to 24 rows. An image 50 rows high gives offsets 0,
            // 24 and 48; in the last band, recollectSlice leaves the bits for rows 50 to 71 at
            // zero.
            while (offset < pixels.length) {
                btSocket.getOutputStream().write(SELECT_BIT_IMAGE_MODE);

                // The column count is sent as two bytes, low byte first: a width of 384 becomes
                // 0x80 and then 0x01. Widths above 65535 lose their higher bits.
                byte[] bytesLenth = {(byte) (0x00ff & pixels[offset].length),
                        (byte) ((0xff00 & pixels[offset].length) >> 8)};

                btSocket.getOutputStream().write(bytesLenth);

                // Each column contributes three bytes from recollectSlice, so a band sends three
                // times the width in bytes after its header.
                for (int x = 0; x < pixels[offset].length; ++x) {
                    // Quando si costruisce l'immagine, occorre raccogliere
                    // il valore di ogni singolo byte, facendo lo shift di vari bits.

                    btSocket.getOutputStream().write(recollectSlice(offset, x,
                            pixels));
                }
                offset += 24;
                btSocket.getOutputStream().write(NUOVA_RIGA);
            }

            // Resettare la linea
            btSocket.getOutputStream().write(SET_LINE_SPACE_30);

            //Impongo 4 spazi vuoti tra un'immagine e l'altra
            btSocket.getOutputStream().write(NUOVA_RIGA);
            btSocket.getOutputStream().write(NUOVA_RIGA);
            btSocket.getOutputStream().write(NUOVA_RIGA);
            btSocket.getOutputStream().write(NUOVA_RIGA);
        } catch (Exception e) {
            MyLogger.error("Printer", "printImage", "Impossibile stampare l'immagine [image]:[" + image + "]");
            throw new BluetoothPrintError("Impossibile stampare l'immagine");
        }
    }

    /**
     * Taglia il foglio di carta. Se non riesce a tagliare la carta lancia un'eccezione.
     *
     * @throws BluetoothPrintError: eccezione sollevata quando si verifica un errore nel tagliare
     * la carta.
     */
    public void cutPaper() throws BluetoothPrintError {
        MyLogger.info("Printer", "cutPaper", " inizio metodo");
        try {
            // inizializza la stampante
            btSocket.getOutputStream().write(INIZIALIZZA_STAMPANTE);
            // taglio il ticket
            MyLogger.info("Printer","cutPaper","taglio il biglietto");
            btSocket.getOutputStream().write(TAGLIA_TICKET);
        } catch (Exception e) {
            MyLogger.error("Printer","cutPaper"," Impossibile tagliare il ticket");
            throw new BluetoothPrintError("Impossibile tagliare il ticket");
        }
    }

    //metodi privati

    /**
     * Metodo di supporto per la printImage.
     * "Raccogliere una fetta di colonna dall'immagine
     * e restituirla come un byte[3]"
     *
     * @param y
     * @param x
     * @param img
     * @return i 3 byte della fetta di colonna
     */
    private byte[] recollectSlice(int y, int x, int[][] img) {
        // Packs the 24 rows starting at y in column x into three bytes of eight rows each, with
        // the topmost row in bit 7. If only rows y and y+9 are dark, the result is {0x80, 0x40,
        // 0x00}.
        byte[] slices = new byte[]{0, 0, 0};
        for (int yy = y, i = 0; yy < y + 24 && i < 3; yy += 8, i++) {
            byte slice = 0;
            for (int b = 0; b < 8; b++) {
                int yyy = yy + b;
                // Rows below the image's last row are skipped and keep their bit at 0, so a
                // partial last band prints nothing there.
                if (yyy >= img.length) {
                    continue;
                }
                int col = img[yyy][x];
                boolean v = shouldPrintColor(col);
                slice |= (byte) ((v ? 1 : 0) << (7 - b));
            }
            slices[i] = slice;
        }
        return slices;
    }

    // insieme alla recollectSlice
    private boolean shouldPrintColor(int col) {
        final int threshold = 127;
        int a, r, g, b, luminance;
        // A pixel with alpha below 255 is never printed, even if it is black, for example a black
        // pixel with alpha 254.
        a = (col >> 24) & 0xff;
        if (a != 0xff) {// Ignore pixels that are not fully opaque.
            return false;
        }
        r = (col >> 16) & 0xff;
        g = (col >> 8) & 0xff;
        b = col & 0xff;

        // The weighted luminance is truncated to int. Pure red (255,0,0) gives 76, which is below
        // 127, so it prints dark; white gives 255 and does not print.
        luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);

        return luminance < threshold;
    }

}
