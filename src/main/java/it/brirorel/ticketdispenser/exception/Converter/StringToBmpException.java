/*
 * Checked throwable extending Throwable directly, so catching Exception misses it.
 */
package it.brirorel.ticketdispenser.exception.Converter;

public class StringToBmpException extends Throwable {
    public StringToBmpException(){}
    public StringToBmpException(String message)
    {
        super(message);
    }
}
