package it.brirorel.ticketdispenser.exception.WebService;

public class CallWSException extends Throwable {
    public CallWSException(){}
    public CallWSException(String message)
    {
        super(message);
    }
}
