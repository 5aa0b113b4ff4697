/*
 * Subclass of Throwable rather than Exception, created empty or with a message.
 */
package it.brirorel.ticketdispenser.exception.Converter;

public class XmlConverterException extends Throwable{
    public XmlConverterException(){}
    public XmlConverterException(String message)
    {
        super(message);
    }
}
