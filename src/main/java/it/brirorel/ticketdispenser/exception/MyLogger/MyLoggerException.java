package it.brirorel.ticketdispenser.exception.MyLogger;

public class MyLoggerException extends Throwable {
    public MyLoggerException(){}
    public MyLoggerException(String message)
    {
        super(message);
    }
}
