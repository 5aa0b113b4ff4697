/*
 * Checked exception with an optional message, raised by CallWS after logging.
 */
package it.brirorel.ticketdispenser.exception.WebService;

public class CallWSException extends Exception {
    public CallWSException(){}
    public CallWSException(String message)
    {
        super(message);
    }
}
