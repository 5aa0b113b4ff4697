/*
 * Checked exception whose only state is an optional detail message.
 */
package it.brirorel.ticketdispenser.exception.Database;

public class DBException extends Exception {
    public DBException(){}
    public DBException(String message)
    {
        super(message);
    }
}
