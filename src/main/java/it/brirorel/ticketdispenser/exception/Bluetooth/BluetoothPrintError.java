/*
 * Checked exception, built either empty or with a detail message.
 */
package it.brirorel.ticketdispenser.exception.Bluetooth;

public class BluetoothPrintError extends Exception {
    public BluetoothPrintError(){}
    public BluetoothPrintError(String message)
    {
        super(message);
    }
}
