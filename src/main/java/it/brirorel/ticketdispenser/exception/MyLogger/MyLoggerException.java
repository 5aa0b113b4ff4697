/*
 * Checked Exception subclass holding nothing beyond an optional message.
 */
package it.brirorel.ticketdispenser.exception.MyLogger;

public class MyLoggerException extends Exception {
    public MyLoggerException(){}
    public MyLoggerException(String message)
    {
        super(message);
    }
}
