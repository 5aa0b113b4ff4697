package it.brirorel.ticketdispenser.exception.Database;

public class DBException extends Throwable {
    public DBException(){}
    public DBException(String message)
    {
        super(message);
    }
}
