/*
 * Android service that connects to the Bluetooth printer through the Printer singleton when it is
 * created, then starts a status printout. On rebind it only makes sure the connection exists. It
 * cannot be bound, because onBind returns null. Connection failures are logged and swallowed, so
 * the service keeps running without a printer.
 */
package it.brirorel.ticketdispenser.bluetooth.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import it.brirorel.ticketdispenser.bluetooth.socket.Printer;
import it.brirorel.ticketdispenser.exception.Bluetooth.BluetoothConnectionError;
import it.brirorel.ticketdispenser.util.logger.MyLogger;

/**
 * Questo service si occupa di creare il socket bluetooth con la stampante
 * e, alla creazione, di stampare lo status.
 */

public class PrintConnectionService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        MyLogger.info("PrinConnectionService", "onCreate", "Avvio onCreate");
        try {
            MyLogger.info("PrinConnectionService", "onCreate", "Creo il socket");
            Printer.createSocket();
            // The previous call already built or fetched the singleton, so this call returns the
            // same instance. printStatus works on a background task and returns at once. If the
            // first createSocket throws, this line is never reached.
            Printer.createSocket().printStatus(getApplicationContext());
        }
        catch (BluetoothConnectionError e) {
            MyLogger.error("PrinConnectionService","onCreate","Errore creazione socket");
        }
    }

    @Override
    public void onRebind(Intent intent) {
        MyLogger.info("PrinConnectionService", "onRebind", "Avvio onCreate");
        try {
            MyLogger.info("PrinConnectionService", "onRebind", "Creo il socket");
            Printer.createSocket();
        }
        catch (BluetoothConnectionError e) {
            MyLogger.error("PrinConnectionService","onRebind","Errore creazione socket");
        }
    }

    @Override
    public void onDestroy() {
        MyLogger.info("PrinConnectionService", "onDestroy", "Distruggo il servizio");
        // Destroying the service neither resets nor closes the Printer singleton, so the
        // connection outlives it.
        super.onDestroy();
    }
}
