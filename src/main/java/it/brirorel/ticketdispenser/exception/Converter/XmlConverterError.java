/*
 * Extends Throwable directly and carries an optional message; catching Exception skips it.
 */
package it.brirorel.ticketdispenser.exception.Converter;

public class XmlConverterError extends Throwable {
    public XmlConverterError(){}
    public XmlConverterError(String message)
    {
        super(message);
    }
}
