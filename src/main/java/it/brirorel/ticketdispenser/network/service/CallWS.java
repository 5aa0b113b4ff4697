/*
 * Static client for a PHP web service that answers in XML. Each call builds a GET URL from a fixed
 * base plus query parameters and reads the whole response as text. It rejects the text unless it
 * starts with an XML declaration, then hands it to XMLConverter to parse agencies, a token,
 * windows, a ticket or an update result. getWindows and getTicket send a token query parameter,
 * and associateAgency is the call that obtains one. Failures are logged through MyLogger and
 * rethrown as CallWSException with a generic message, except that an unknown host makes
 * associateAgency return null and getWindows return an empty list.
 */
package it.brirorel.ticketdispenser.network.service;

import android.os.Environment;

import it.brirorel.ticketdispenser.exception.Converter.XmlConverterError;
import it.brirorel.ticketdispenser.exception.Converter.XmlConverterException;
import it.brirorel.ticketdispenser.exception.WebService.CallWSException;
import it.brirorel.ticketdispenser.util.bean.Agency;
import it.brirorel.ticketdispenser.util.bean.Ticket;
import it.brirorel.ticketdispenser.util.bean.Window;
import it.brirorel.ticketdispenser.util.converter.XMLConverter;
import it.brirorel.ticketdispenser.util.logger.MyLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class CallWS {

    /**
     * Site root, used only by checkWiFI; every service endpoint is appended to BASIC_URL instead.
     */
    private static final String START_URL = "http://www.ticketdispenser.example/";
    private static final String BASIC_URL = "http://www.ticketdispenser.example/webservices/service/";
    private static final String GET_AGENCIES = "sedi_elenco.php";
    /**
     * Fragments are joined as they stand: for id 5 and pin 1234 the request is BASIC_URL +
     * sedi_accesso.php?IDsede=5&pinsede=1234.
     */
    private static final String SET_AGENCIES_1 = "sedi_accesso.php?IDsede=";
    private static final String SET_AGENCIES_2 = "&pinsede=";
    private static final String GET_WINDOWS_1 = "sedi_sportelli.php?IDsede=";
    private static final String TOKEN_PARAM ="&token=";
    private static final String GET_TICKET_1 = "ticket_stampa.php?IDsportello=";
    private static final String CHECK_UPDATE = "ticket_versione.php";

    /**
     * Holds the last list that getAgencies parsed; a failed call throws and leaves the previous
     * list in place.
     */
    private static List<Agency> agencies;

    /**
     * Takes no parameters, stores the parsed list in the static agencies field and returns that
     * same list.
     */
    public static List<Agency> getAgencies() throws CallWSException {

        MyLogger.info("CallWS", "getAgencies", "avvio metodo");
        try {
            URL phpUrl = new URL(BASIC_URL+GET_AGENCIES);
            MyLogger.info("CallWS", "getAgencies", "chiamata al web service");
            URLConnection urlCon = phpUrl.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            String line = "";
            String resultWS = "";
            // readLine drops line terminators, so the lines <?xml version="1.0"?> and <a/> are
            // joined as <?xml version="1.0"?><a/>; the loop ends on the null that marks end of
            // stream.
            while (line != null) {
                line = br.readLine();
                if (line != null) resultWS = resultWS + line;
            }
            br.close();
            // A body not starting exactly with <?xml, including an empty one or one with leading
            // whitespace, is rejected; the catch below replaces this exception, so its text
            // reaches only the log.
            if (!resultWS.startsWith("<?xml")) throw new CallWSException("Il WebService non ha restituito un xml valido");
            MyLogger.info("CallWS", "getAgency", "risultato correttamente in formato xml, avvio il parsing");
            agencies = XMLConverter.xmlToAgencies(resultWS);
        } catch (XmlConverterError | XmlConverterException |Exception e) {
            MyLogger.error("CallWS", "getAgency", "Impossibile recuperare la lista delle agenzie: ["+e.getMessage()+"]");
            throw new CallWSException("Impossibile recuperare la lista delle agenzie");
        }
        return agencies;
    }

    /**
     * Returns whatever token XMLConverter.xmlSetAgency extracts from the access response, or null
     * when the host cannot be resolved.
     */
    public static String associateAgency(String id, String password) throws CallWSException {
        String token= null;
        MyLogger.info("CallWS", "associateAgency", "avvio metodo con [id]:["+id+"]");
        try{
            String createRequestUrl = BASIC_URL+SET_AGENCIES_1+id+SET_AGENCIES_2+password;
            // The logged URL stops after the id, so the pin is left out of the log.
            MyLogger.info("CallWS", "associateAgency", "chiamo il webService: ["+BASIC_URL+SET_AGENCIES_1+id+"]");
            URL phpUrl = new URL(createRequestUrl);
            URLConnection urlCon = phpUrl.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            String line = "";
            String resultWS = "";
            while (line != null) {
                line = br.readLine();
                if (line != null) resultWS = resultWS + line;
            }
            br.close();
            if (!resultWS.startsWith("<?xml")) throw new CallWSException("Il WebService non ha restituito un xml valido");
            MyLogger.info("CallWS", "associateAgency", "risultato correttamente in formato xml, avvio il parsing");
            token = XMLConverter.xmlSetAgency(id, resultWS);
            MyLogger.info("CallWS", "associateAgency", "restituisco il token");
        } catch (UnknownHostException e) {
            MyLogger.error("CallWS", "associateAgency", "Impossibile raggiungere il webservice");
            token = null;
        } catch (XmlConverterError | XmlConverterException |Exception e) {
            MyLogger.error("CallWS", "associateAgency", "Impossibile associare l'agenzia al tablet: ["+e.getMessage()+"]");
            throw new CallWSException("Impossibile associare l'agenzia al tablet");
        }
        return token;
    }

    /**
     * Initialised empty so that the unknown-host branch returns an empty list rather than null.
     */
    public static List<Window> getWindows(String id,String token) throws CallWSException {
        List<Window> windows = new ArrayList<Window>();
        MyLogger.info("CallWS", "getWindows", "avvio metodo con [id]:["+id+"]");
        try {
            // For id 5 and token abc the URL is BASIC_URL + sedi_sportelli.php?IDsede=5&token=abc;
            // the log line below omits the token.
            String createRequestUrl = BASIC_URL + GET_WINDOWS_1+id+TOKEN_PARAM+token;
            MyLogger.info("CallWS", "getWindows", "chiamo il webService: [" + BASIC_URL + GET_WINDOWS_1 + id + "]");
            URL phpUrl = new URL(createRequestUrl);
            URLConnection urlCon = phpUrl.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            String line = "";
            String resultWS ="";
            while (line != null) {
                line = br.readLine();
                if (line != null) resultWS = resultWS + line;
            }
            br.close();
            if (!resultWS.startsWith("<?xml")) throw new CallWSException("Il WebService non ha restituito un xml valido");
            MyLogger.info("CallWS", "getWindows", "risultato correttamente in formato xml, avvio il parsing");

            windows = XMLConverter.xmlToWindows(resultWS);
        } catch (UnknownHostException e) {
            MyLogger.error("CallWS", "getWindows", "Impossibile raggiungere il webservice per l'aggiornamento degli sportelli");
        } catch (XmlConverterError | XmlConverterException |Exception e) {
            MyLogger.error("CallWS", "getWindows", "Impossibile recuperare la lista degli sportelli: ["+e.getMessage()+"]");
            throw new CallWSException("Impossibile recuperare la lista degli sportelli");
        }
        return windows;
    }

    /**
     * Unlike getWindows, this method has no unknown-host branch, so a network failure always
     * surfaces as CallWSException.
     */
    public static Ticket getTicket(String idSportello,String token) throws CallWSException {
        MyLogger.info("CallWS", "getTicket", "avvio metodo con [idSportello]:["+idSportello+"]");
        try{
            String createRequestUrl = BASIC_URL + GET_TICKET_1+idSportello+TOKEN_PARAM+token;
            MyLogger.info("CallWS", "getTicket", "chiamo il webService: [" + BASIC_URL + GET_TICKET_1 + idSportello + "]");
            URL phpUrl = new URL(createRequestUrl);
            URLConnection urlCon = phpUrl.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            String line = "";
            String resultWS ="";
            while (line != null) {
                line = br.readLine();
                if (line != null) resultWS = resultWS + line;
            }
            br.close();
            if (!resultWS.startsWith("<?xml")) throw new CallWSException("Il WebService non ha restituito un xml valido");
            MyLogger.info("CallWS", "getTicket", "risultato correttamente in formato xml, avvio il parsing");
            // Returning inside try keeps parsing failures inside the catch below.
            return XMLConverter.xmlToTickets(resultWS);
        } catch (XmlConverterError | XmlConverterException |Exception e) {
            MyLogger.error("CallWS", "getTicket", "Impossibile recuperare il ticket dal ws: ["+e.getMessage()+"]");
            throw new CallWSException("Impossibile recuperare il Ticket dal ws");
        }
    }

    /**
     * versione is not sent to the server; it goes only to XMLConverter.xmlToCheckUpdate together
     * with the response.
     */
    public static String checkUpdate(String versione) throws CallWSException {
        MyLogger.info("CallWS", "checkUpdate", "avvio metodo");
        try{
            String createRequestUrl = BASIC_URL + CHECK_UPDATE;
            MyLogger.info("CallWS", "checkUpdate", "chiamo il webService: [" + createRequestUrl + "]");
            URL phpUrl = new URL(createRequestUrl);
            URLConnection urlCon = phpUrl.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            String line = "";
            String resultWS ="";
            while (line != null) {
                line = br.readLine();
                if (line != null) resultWS = resultWS + line;
            }
            br.close();
            if (!resultWS.startsWith("<?xml")) throw new CallWSException("Il WebService non ha restituito un xml valido");
            MyLogger.info("CallWS", "checkUpdate", "risultato correttamente in formato xml, avvio il parsing");
            return XMLConverter.xmlToCheckUpdate(resultWS,versione);
        } catch (XmlConverterError | XmlConverterException |Exception e) {
            MyLogger.error("CallWS", "checkUpdate", "Impossibile recuperare il ticket dal ws: ["+e.getMessage()+"]");
            throw new CallWSException("Impossibile aggiornare ");
        }
    }

    /**
     * Returns true when the site root yields an input stream and throws otherwise, so it never
     * returns false; the body is not read.
     */
    public static boolean checkWiFI() throws CallWSException {
        MyLogger.info("CallWS", "checkWiFI", "avvio metodo");
        try{
            MyLogger.info("CallWS", "checkWiFI", "check connessione: [" + START_URL + "]");
            URL phpUrl = new URL(START_URL);
            // openConnection does not contact the server; getInputStream on the next line performs
            // the request, and that is where an offline device fails.
            URLConnection urlCon = phpUrl.openConnection();
            BufferedReader br = new BufferedReader(new InputStreamReader(urlCon.getInputStream()));
            br.close();
            return true;
        } catch (Exception e) {
            MyLogger.error("CallWS", "checkWiFI", "Impossibile connettersi alla rete");
            throw new CallWSException("Impossibile connettersi alla rete");
        }
    }

    /**
     * Saves the file at url as TicketDispenser/download/ticket.apk on external storage, returning
     * true on success and throwing otherwise.
     */
    public static boolean downloadUpdate(String url) throws CallWSException{
        MyLogger.info("CallWS", "downloadUpdate", "avvio metodo");
        try{
            MyLogger.info("CallWS", "downloadUpdate", "Scarico l'app dall'url: [" + url + "]");
            URL updateUrl = new URL(url);
            // The cast needs an http or https URL; any other scheme raises ClassCastException,
            // which the catch turns into CallWSException.
            HttpURLConnection urlCon= (HttpURLConnection) updateUrl.openConnection();
            urlCon.connect();

            // Any status other than 200, such as 404, stops the download before a file is created;
            // the status code appears only in the log.
            if (urlCon.getResponseCode() != HttpURLConnection.HTTP_OK) throw new CallWSException("Impossibile eseguire l'aggiornamento errore "+urlCon.getResponseCode());

            InputStream input = urlCon.getInputStream();
            File appDirectory = new File(Environment.getExternalStorageDirectory() + "/TicketDispenser");
            File downDirectory = new File(appDirectory+"/download");
            // mkdir creates one level at a time, so the parent folder is made before download;
            // return values are not checked, so a failed mkdir appears later as a FileOutputStream
            // error.
            if (!appDirectory.exists()) {
                appDirectory.mkdir();

            }
            if (!downDirectory.exists()) {
                downDirectory.mkdir();
            }
            String updateApkName = "ticket.apk";
            File updateApk = new File(downDirectory, updateApkName);
            // FileOutputStream truncates an existing ticket.apk, so each download replaces the
            // previous file.
            OutputStream output = new FileOutputStream(updateApk);
            byte data[] = new byte[4096];
            int count;
            // read reports how many bytes it filled, which can be fewer than 4096, so only count
            // bytes are written; a 10000-byte file might arrive as 4096, 4096 and 1808.
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            output.close();
            input.close();
            return true;
        } catch (Exception e) {
            MyLogger.error("CallWS", "downloadUpdate", "Impossibile eseguire l'aggiornamento: ["+e.getMessage()+"]");
            throw new CallWSException("Impossibile eseguire l'aggiornamento");
        }
    }
}
