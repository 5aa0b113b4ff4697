package it.brirorel.ticketdispenser.exception.Bluetooth;

public class BluetoothPrintError extends Throwable {
    public BluetoothPrintError(){}
    public BluetoothPrintError(String message)
    {
        super(message);
    }
}
