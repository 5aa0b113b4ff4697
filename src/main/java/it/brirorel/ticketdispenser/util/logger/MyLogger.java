/*
 * Gathers the app's logcat output into dated per-agency info and error files on external storage
 * and uploads them over FTP. Both methods write their own messages under one shared logger name,
 * and the logcat filters in createLogs select that name. createLogs fills the four static File
 * fields, and sendToServer reads them, so it calls createLogs itself before any upload. Files from
 * the previous day are uploaded first and deleted once stored; the current day's files are
 * uploaded but kept.
 */
package it.brirorel.ticketdispenser.util.logger;

import android.content.Context;
import android.os.Environment;

import it.brirorel.ticketdispenser.exception.MyLogger.MyLoggerException;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class MyLogger {

	private static final String SERVER_ADDRESS = "ftp.ticket-logs.example";
	private static final int SERVER_PORT = 21;
	private static final String USER = "uploader@ticket-logs.example";
	private static final String PASSWORD = "YOUR_FTP_PASSWORD";
	/**
	 * Null until createLogs runs; each call points them at the current and previous day's names.
	 */
	private static File errorFile, infoFile, yesterdayerrorFile,
			yesterdayinfoFile;

	/**
	 * Scrive un'info su LogCat
	 */

	public static void info(String classe, String metodo, String log) {
		// The name SCUX must match the tag in the logcat filters in createLogs, or these lines are
		// left out of the uploaded files.
		Logger logger = Logger.getLogger("SCUX");
		logger.log(Level.INFO, classe + ":" + metodo + ":" + log);
	}

	/**
	 * Scrive un errore sul log
	 */

	public static void error(String classe, String metodo, String log) {
		Logger logger = Logger.getLogger("SCUX");
		logger.log(Level.SEVERE, classe + ":" + metodo + ":" + log);
	}

	/**
	 * Invia i log al server via FTP
	 */

	public static void sendToServer(Context context, String idAgenzia)
			throws MyLoggerException {
		boolean result;
		info("MyLogger", "sendToServer", "avvio metodo invio tramite ftp");
		FTPClient con;
		try {
			// Creo il client FTP
			con = new FTPClient();
			info("MyLogger", "sendToServer", "connessione al server");
			con.connect(SERVER_ADDRESS, SERVER_PORT);
			info("MyLogger", "sendToServer", "log-in con user e password");
			// Controllo se il login è andato a buon fine
			if (!con.login(USER, PASSWORD)) {
				con.disconnect();
				throw new MyLoggerException(
						"Impossibile inviare i file tramite FTP");
			}
			// This is the reply to the last command, the login, checked here as a second guard
			// after the login result.
			int reply = con.getReplyCode();
			if (!FTPReply.isPositiveCompletion(reply)) {
				con.disconnect();
				throw new MyLoggerException(
						"Impossibile collegarsi al server FTP");
			}
			// Metto il Client in modalità passiva
			con.enterLocalPassiveMode();
			// Setto la modalità di invio a binary
			con.setFileType(FTP.BINARY_FILE_TYPE);
			info("MyLogger", "sendToServer", "creo i file di log");
			// The log files are dumped only after the connection is ready, so a failed connection
			// writes no new files.
			createLogs(context, idAgenzia);
			// A previous-day file exists only if an earlier run created it and its upload failed,
			// since a successful upload deletes it below.
			if (yesterdayerrorFile.exists()) {
				FileInputStream in = new FileInputStream(yesterdayerrorFile);
				info("MyLogger", "sendToServer",
						"invio il file di info del giorno precedente");
				boolean sent = con.storeFile(yesterdayerrorFile.getName(), in);
				info("MyLogger",
						"sendToServer",
						"chiudo le connessioni ed elimino i file di log del giorno precedente ");
				// Chiudo il FileInputStream
				in.close();
				// Cancello i file dal dispositivo solo se inviati
				if (sent)
					yesterdayerrorFile.delete();
			}
			// The info file is handled the same way: an upload failure is logged by nothing here
			// and leaves the file for a later run.
			if (yesterdayinfoFile.exists()) {
				FileInputStream in = new FileInputStream(yesterdayinfoFile);
				info("MyLogger", "sendToServer",
						"invio il file di info del giorno precedente");
				boolean sent = con.storeFile(yesterdayinfoFile.getName(), in);
				info("MyLogger",
						"sendToServer",
						"chiudo le connessioni ed elimino i file di log del giorno precedente");
				// Chiudo il FileInputStream
				in.close();
				// Cancello i file dal dispositivo solo se inviati
				if (sent)
					yesterdayinfoFile.delete();
			}
			FileInputStream in = new FileInputStream(infoFile);
			info("MyLogger", "sendToServer", "invio il file di info");
			result = con.storeFile(infoFile.getName(), in);
			// The error file is sent only if the info upload succeeded, so result is false if
			// either upload fails.
			if (result) {
				info("MyLogger", "sendToServer", "invio il file di errori");
				// The info stream is closed before the variable is reassigned; the close below
				// then closes whichever stream is current.
				in.close();
				in = new FileInputStream(errorFile);
				result = con.storeFile(errorFile.getName(), in);
			}
			info("MyLogger", "sendToServer",
					"chiudo le connessioni ed elimino i file di log");
			// Chiudo il FileInputStream
			in.close();
			// Si scollega dal server
			con.logout();
			// Disconnette il client e chiude il socket
			con.disconnect();
			// The connection is already closed here, so this throw only reports the failed upload.
			if (!result)
				throw new MyLoggerException(
						"Impossibile inviare i file tramite FTP");
		} catch (MyLoggerException e) {
			error("MyLogger",
					"sendToServer",
					"Impossibile inviare i file via FTP [exception]:["
							+ e.getMessage() + "]");
			// The original message is logged above, and the caller gets only this generic one.
			throw new MyLoggerException("Impossibile inviare i file tramite FTP");
		} catch (Exception e) {
			error("MyLogger",
					"sendToServer",
					"Impossibile inviare i file via FTP [exception]:["
							+ e.getMessage() + "]");
			throw new MyLoggerException("Impossibile inviare i file tramite FTP");

		}

	}

	/**
	 * Crea i file di log da inviare al server
	 */

	public static void createLogs(Context context, String idAgenzia)
			throws MyLoggerException {
		info("MyLogger", "createLogs", "creo i file di log");
		try {
			info("MyLogger", "createLogs", "creo i file di log di info");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			Calendar todayC = Calendar.getInstance();
			Calendar yesterdayC = Calendar.getInstance();
			// Subtracting one from DAY_OF_YEAR carries into month and year, so on the first of a
			// month it gives the last day of the previous month.
			yesterdayC.add(Calendar.DAY_OF_YEAR, -1);
			String today = sdf.format(todayC.getTime());
			String yesterday = sdf.format(yesterdayC.getTime());
			info("MyLogger", "createLogs", "creo i file di log di info");
			File appDirectory = new File(Environment
					.getExternalStorageDirectory() + "/TicketDispenser");
			File logDirectory = new File(appDirectory + "/log");
			// The parent is created first because mkdir makes one level only, so the log folder
			// could not be made without it.
			if (!appDirectory.exists())
				appDirectory.mkdir();
			if (!logDirectory.exists())
				logDirectory.mkdir();
			String infoName = today + "_" + idAgenzia + "_info.log";
			String yesterdayInfoName = yesterday + "_" + idAgenzia
					+ "_info.log";
			infoFile = new File(logDirectory, infoName);
			yesterdayinfoFile = new File(logDirectory, yesterdayInfoName);
			Runtime.getRuntime().exec(
					"logcat -d -f " + infoFile + " -v time SCUX:I *:S").waitFor();
			info("MyLogger", "createLogs", "creo i file di log di error");
			String errorName = today + "_" + idAgenzia + "_error.log";
			errorFile = new File(logDirectory, errorName);
			String yesterdayErrorName = yesterday + "_" + idAgenzia
					+ "_error.log";
			yesterdayerrorFile = new File(logDirectory, yesterdayErrorName);
			// SCUX:E keeps only error-level lines of the same tag, so the error file is a subset
			// of what the info dump holds.
			Runtime.getRuntime().exec(
					"logcat -d -f " + errorFile + " -v time SCUX:E *:S").waitFor();
		} catch (Exception ex) {
			error("MyLogger", "createLogs",
					"impossibile creare i log [exception]:[" + ex + "]");
			throw new MyLoggerException("Impossibile creare i log");
		}
	}

}
