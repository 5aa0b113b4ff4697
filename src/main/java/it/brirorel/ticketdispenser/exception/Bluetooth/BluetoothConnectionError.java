/*
 * Checked throwable extending Throwable directly, built with or without a message.
 */
package it.brirorel.ticketdispenser.exception.Bluetooth;

public class BluetoothConnectionError extends Throwable {
    public BluetoothConnectionError(){}
    public BluetoothConnectionError(String message)
    {
        super(message);
    }
}
