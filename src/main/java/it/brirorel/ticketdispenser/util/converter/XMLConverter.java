/*
 * Turns server XML responses into beans and values using Android's pull parser: lists of Agency
 * and Window, a single Ticket, a token and an update URL. Each public method runs the same loop
 * over the children of the root element. A matching child goes to a private reader, an error child
 * goes to readErrorFromXml, and anything else goes to skip, which consumes its whole subtree.
 * Every reader must leave the parser on the child's end tag so that the outer loop stays aligned.
 * The list and token methods rethrow error elements as XmlConverterError and parse failures as
 * XmlConverterException. The ticket and update methods turn both into a null result.
 */
package it.brirorel.ticketdispenser.util.converter;

import android.util.Xml;

import it.brirorel.ticketdispenser.exception.Converter.XmlConverterError;
import it.brirorel.ticketdispenser.exception.Converter.XmlConverterException;
import it.brirorel.ticketdispenser.util.bean.Agency;
import it.brirorel.ticketdispenser.util.bean.Ticket;
import it.brirorel.ticketdispenser.util.bean.Window;
import it.brirorel.ticketdispenser.util.logger.MyLogger;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Classe per operare eseguire il parsing tra un file XML e i beans necessari ad
 * operare.
 */
public class XMLConverter {

	/**
	 * Convertitore da {@link String} xml in {@link List}<{@link Agency}>.
	 * 
	 * @param xml
	 *            {@link String} xml
	 * @return {@link List}<{@link Agency}>
	 * @throws XmlConverterException
	 * @throws XmlConverterError
	 */
	public static List<Agency> xmlToAgencies(String xml)
			throws XmlConverterException, XmlConverterError {
		MyLogger.info("XMLConverter", "xmlToAgencies", "avvio del metodo");

		// Istanzio la lista di ritorno inizialmente vuota
		List<Agency> result = new ArrayList<Agency>();

		try {

			/*
			 * Riconosco il file XML
			 * 
			 * <p class="comune"> <span class="id_comune">12</span> <span
			 * class="nome_comune">COMUNE1</span> </p> <p class="comune"> <span
			 * class="id_comune">3</span> <span class="nome_comune">COMUNE2</span>
			 * </p>
			 */

			// Instanzio l'oggetto parser da android per analizzare l'xml
			XmlPullParser parser = Xml.newPullParser();
			// With namespace processing off, getName returns element names exactly as written,
			// prefixes included.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			StringReader sr = new StringReader(xml);

			sr.toString();

			parser.setInput(sr);

			// nextTag moves onto the root start tag, skipping the XML declaration and whitespace.
			// The loop below then walks that root's direct children.
			parser.nextTag();

			int numAgency = 0;
			
			// Finchè non è finito l'xml...
			while (parser.next() != XmlPullParser.END_TAG) {

				// The loop stops at the first END_TAG it meets. That is the root's own end tag
				// only because every child start tag is fully consumed by a reader or by skip.
				// Text and whitespace events fall through the empty default.
				switch (parser.getEventType()) {
				// Se è un tag di apertura
				case XmlPullParser.START_TAG:
					// Se trovo un agenzia
					// <p class="comune">
					String className = parser.getName();
					// Matching uses the element name from getName. Attributes such as class are
					// never read, so the child element itself must be named comune.
					if (className.equals("comune")) {
						MyLogger.info(
								"XMLConverter",
								"xmlToAgencies",
								"Analizzo il nodo comune numero:" + numAgency);
						// Passo i parse, il bean da compilare è un agency
						Agency agency = new Agency();
						readAgencyFromXml(parser, agency);
						// Aggiungo l'agenzia all'insieme della lista
						result.add(agency);
					} else if (className.equals("error")) {
						String error = readErrorFromXml(parser);
						// Thrown inside the try, so the first catch below turns it into
						// XmlConverterError carrying the server's message, which keeps it apart
						// from parse failures.
						throw new XmlConverterException("XML di errore: " + error) ;
					} else {
						skip(parser);
					}
					// Counts every child start tag, skipped ones included, and is used only in the
					// log message.
					numAgency++;
					break;
				default:
				}
			}

		} catch (XmlConverterException ex) {
			MyLogger.info("XMLConverter", "xmlToAgencies", "L'xml ha restituito errore");
			// Callers can tell the two outcomes apart. XmlConverterError means the server sent an
			// error element; XmlConverterException means the XML could not be read or parsed.
			throw new XmlConverterError(ex.getMessage()) ;
		} catch (Exception ex) {
			MyLogger.error("XMLConverter", "xmlToAgencies",
					"Impossibile eseguire il parsing [exception]:[" + ex.getMessage() + "]");
			throw new XmlConverterException("Impossibile eseguire il parsing");
		}

		// A root with no comune children yields an empty list, not null.
		return result;
	}
	
	/**
	 * Convertitore da {@link String} xml a {@link String} token.
	 * 
	 * @param id
	 *            della macchinetta
	 * @param xml
	 *            {@link String} xml
	 * @return {@link String} token
	 * @throws XmlConverterException
	 * @throws XmlConverterError
	 */
	public static String xmlSetAgency(String id, String xml)
			throws XmlConverterException, XmlConverterError {
		MyLogger.info("XMLConverter", "xmlSetAgency", "avvio del metodo");

		// Istanzio la variabile di ritorno inizialmente a null
		String result = null;

		try {

			/*
			 * Riconosco il file XML
			 * 
			 * <p class="token"> <span class="value_token">dasdas</span>
			 * <!--dasdasd--> <span class="id_token">4930</span> <!--124234--> </p>
			 */

			// Instanzio l'oggetto parser da android per analizzare l'xml
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			StringReader sr = new StringReader(xml);

			sr.toString();

			parser.setInput(sr);

			parser.nextTag();

			// Finchè non è finito l'xml...
			while (parser.next() != XmlPullParser.END_TAG) {

				switch (parser.getEventType()) {
				// Se è un tag di apertura
				case XmlPullParser.START_TAG:
					// Se trovo un token
					// <p class="token">
					String className = parser.getName();
					if (className.equals("token")) {
						MyLogger.info("XMLConverter", "xmlSetAgency",
								"Analizzo il nodo token");
						// If several token children appear, the last one read wins. result stays
						// null when none appears or when readTokenFromXml rejects the id.
						result = readTokenFromXml(id, parser);
					} else if (className.equals("error")) {
						String error = readErrorFromXml(parser);
						throw new XmlConverterException("XML di errore: " + error) ;
					} else {
						skip(parser);
					}
					break;
				default:
				}
			}

		} catch (XmlConverterException ex) {
			MyLogger.info("XMLConverter", "xmlSetAgency", "L'xml ha restituito errore");
			throw new XmlConverterError(ex.getMessage()) ;
		} catch (Exception ex) {
			MyLogger.error("XMLConverter", "xmlSetAgency",
					"Impossibile eseguire il parsing [exception]:[" + ex.getMessage() + "]");
			throw new XmlConverterException("Impossibile eseguire il parsing");
		}

		return result;
	}

	/**
	 * Convertitore da {@link String} xml in {@link List}<{@link Window}>.
	 * 
	 * @param xml
	 *            {@link String} xml
	 * @return {@link List}<{@link Window}>
	 * @throws XmlConverterException
	 * @throws XmlConverterError
	 */
	public static List<Window> xmlToWindows(String xml) throws XmlConverterException, XmlConverterError {
		MyLogger.info("XMLConverter", "xmlToWindows", "avvio del metodo");

		// Istanzio la lista di ritorno inizialmente vuota
		List<Window> result = new ArrayList<Window>();

		try {

			/*
			 * Riconosco il file XML
			 * 
			 * <p class="sportello"> <span
			 * class="id_sportello">113028433040464</span> <span
			 * class="nome_sportello">SEGRETERIA</span> <span
			 * class="descrizione_sportello">Sportello segreteria</span> </p>
			 * <p class="sportello"> <span
			 * class="id_sportello">6306112482426426</span> <span
			 * class="nome_sportello">SPORTELLO NR 2</span> <span
			 * class="descrizione_sportello
			 * ">Area Privata e Tributi (cassa), e Controllo di Gestione</span>
			 * </p>
			 */

			// Instanzio l'oggetto parser da android per analizzare l'xml
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			StringReader sr = new StringReader(xml);

			sr.toString();

			parser.setInput(sr);

			parser.nextTag();

			int numWindow = 0;
			
			// Finchè non è finito l'xml...
			while (parser.next() != XmlPullParser.END_TAG) {

				switch (parser.getEventType()) {
				// Se è un tag di apertura
				case XmlPullParser.START_TAG:
					// Se trovo uno sportello
					// <p class="sportello">
					String className = parser.getName();
					// Each sportello child becomes a new Window, appended in document order.
					if (className.equals("sportello")) {
						MyLogger.info("XMLConverter", "xmlToWindows",
								"Analizzo il nodo sportello numero:" + numWindow);
						// passo i parse, il bean da compilare è un window
						Window window = new Window();
						readWindowFromXml(parser, window);
						// Aggiungo lo sportello all'insieme della lista
						result.add(window);
					} else if (className.equals("error")) {
						String error = readErrorFromXml(parser);
						throw new XmlConverterException("XML di errore: " + error) ;
					} else {
						skip(parser);
					}
					numWindow++;
					break;
				default:
				}
			}

		} catch (XmlConverterException ex) {
			MyLogger.info("XMLConverter", "xmlToWindows", "L'xml ha restituito errore");
			throw new XmlConverterError(ex.getMessage()) ;
		} catch (Exception ex) {
			MyLogger.error("XMLConverter", "xmlToWindows",
					"Impossibile eseguire il parsing [exception]:[" + ex.getMessage() + "]");
			throw new XmlConverterException("Impossibile eseguire il parsing");
		}

		return result;
	}

	/**
	 * Convertitore da {@link String} xml in {@link Ticket}.
	 * 
	 * @param xml
	 *            {@link String} xml
	 * @return {@link Ticket}, null in caso di errore
	 * @throws XmlConverterException
	 * @throws XmlConverterError
	 */
	public static Ticket xmlToTickets(String xml) throws XmlConverterException, XmlConverterError {
		MyLogger.info("XMLConverter", "xmlToTickets", "avvio del metodo");

		// Istanzio il ticket di ritorno
		Ticket result = new Ticket();

		try {

			/*
			 * Riconosco il file XML
			 * 
			 * <p class="biglietto">
			 * <span class="IDsportello_biglietto">4b39a220</span>
			 * <span class="datetime_biglietto">2013-12-06 15:52:22</span>
			 * <span class="codice_biglietto">253</span>
			 * </p>
			 */

			// Instanzio l'oggetto parser da android per analizzare l'xml
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			StringReader sr = new StringReader(xml);

			sr.toString();

			parser.setInput(sr);

			parser.nextTag();

			// Finchè non è finito l'xml...
			while (parser.next() != XmlPullParser.END_TAG) {

				switch (parser.getEventType()) {
				// Se è un tag di apertura
				case XmlPullParser.START_TAG:
					// Se trovo un biglietto
					// <p class="biglietto">
					String className = parser.getName();
					// Every biglietto child fills the same Ticket, so if there is more than one,
					// later fields overwrite earlier ones.
					if (className.equals("biglietto")) {
						MyLogger.info("XMLConverter", "xmlToTickets",
								"Analizzo il nodo sportello");

						// Passo i parse, il bean da compilare è un ticket
						readTicketFromXml(parser, result);
					} else if (className.equals("error")) {
						String error = readErrorFromXml(parser);
						throw new XmlConverterException("XML di errore: " + error) ;
					} else {
						skip(parser);
					}
					break;
				default:
				}
			}

		} catch (XmlConverterException ex) {
			MyLogger.info("XMLConverter", "xmlToWindows", "L'xml ha restituito errore");
			// Both kinds of failure are swallowed here. A server error or any parse failure,
			// including a bad date from readTicketFromXml, makes the method return null, so the
			// declared exceptions never leave it.
			result = null;
		} catch (Exception ex) {
			MyLogger.error("XMLConverter", "xmlToWindows",
					"Impossibile eseguire il parsing [exception]:[" + ex.getMessage() + "]");
			result = null;
		}

		// Without an error, a root lacking a biglietto child still returns a new Ticket whose
		// fields were never set.
		return result;
	}

	/**
	 * Convertitore da {@link String} xml.
	 * 
	 * @param xml
	 *            {@link String} xml
	 * @return {@link String} url dell'aggiornamento, null se non disponibile
	 * @throws XmlConverterException
	 * @throws XmlConverterError
	 */
	public static String xmlToCheckUpdate(String xml, String versione) throws XmlConverterException, XmlConverterError {
		MyLogger.info("XMLConverter", "xmlToCheckUpdate", "avvio del metodo");

		// Istanzio la variabile di ritorno inizialmente a null
		String result = null;

		try {

			/*
			 * Riconosco il file XML
			 * 
			 * <p class="ver">
			 * <span class="ver_number">10.16</span>
			 * <span class="ver_url">http://10.16</span>
			 * </p>
			 */

			// Instanzio l'oggetto parser da android per analizzare l'xml
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

			StringReader sr = new StringReader(xml);

			sr.toString();

			parser.setInput(sr);

			parser.nextTag();

			// Finchè non è finito l'xml...
			while (parser.next() != XmlPullParser.END_TAG) {

				switch (parser.getEventType()) {
				// Se è un tag di apertura
				case XmlPullParser.START_TAG:
					// Se trovo una versione
					// <p class="ver">
					String className = parser.getName();
					if (className.equals("ver")) {
						MyLogger.info("XMLConverter", "xmlToCheckUpdate",
								"Analizzo il nodo sportello");

						// versione is passed through unchanged to the reader, which compares it
						// with the server's version.
						result = readCheckUpdateFromXml(parser, versione);
					} else if (className.equals("error")) {
						String error = readErrorFromXml(parser);
						throw new XmlConverterException("XML di errore: " + error) ;
					} else {
						skip(parser);
					}
					break;
				default:
				}
			}

		} catch (XmlConverterException ex) {
			MyLogger.info("XMLConverter", "xmlToCheckUpdate", "L'xml ha restituito errore");
			// As in xmlToTickets, both kinds of error end in a null result, which callers cannot
			// tell apart from no update being available.
			result = null;
		} catch (Exception ex) {
			MyLogger.error("XMLConverter", "xmlToCheckUpdate",
					"Impossibile eseguire il parsing [exception]:[" + ex.getMessage() + "]");
			result = null;
		}

		return result;
	}

	/**
	 * lettore del messaggio di errore da xml.
	 * 
	 * @param parser
	 *            {@link XmlPullParser} specifico per Android
	 * @return messaggio di errore
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private static String readErrorFromXml(XmlPullParser parser)
			throws IOException, XmlPullParserException {
		// Stays null if the error element has no message_error child.
		String resultMessage = null;
		
		// Entered on the error start tag. The loop ends on the matching end tag because each inner
		// child is consumed, either by nextText or by skip.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String settype = parser.getName();
			// Se trovo il messaggio
			// <span class="message_error">msg</span>
			if (settype.equals("message_error")) {
				// nextText returns the element's text and leaves the parser on the message_error
				// end tag, so the loop's next call moves on cleanly.
				resultMessage = parser.nextText();
			} else {
				skip(parser);
			}
		}
		return resultMessage;
	}

	/**
	 * lettore del token da xml.
	 * 
	 * @param id
	 *            della macchinetta
	 * @param parser
	 *            {@link XmlPullParser} specifico per Android
	 * @return valore del token
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private static String readTokenFromXml(String id, XmlPullParser parser)
			throws IOException, XmlPullParserException {
		String resultValue = null;
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String settype = parser.getName();
			// Se trovo un id
			// <span class="id_token">ida</span>
			if (settype.equals("id_token")) {
				// next moves onto the text event of id_token, whose text is compared with the
				// caller's id. A mismatch breaks out, and the result is null unless a value_token
				// was read earlier. A null id throws here, and the failure surfaces as
				// XmlConverterException.
				parser.next();
				if ( (id).equals(parser.getText()) ) {
					// nextTag moves to the id_token end tag so that the loop continues with the
					// next sibling.
					parser.nextTag();
				} else {
					break;
				}
			// Se trovo un valore
			// <span class="value_token">ida</span>
			} else if (settype.equals("value_token")) {
				parser.next();
				// The value is returned as soon as it is read, so the id check applies only when
				// id_token comes before value_token in the document.
				resultValue = parser.getText();
				parser.nextTag();
				break;
			} else {
				skip(parser);
			}
		}
		return resultValue;
	}

	/**
	 * compilatore {@link Agency} da xml.
	 * 
	 * @param parser
	 *            {@link XmlPullParser} specifico per Android
	 * @param agency
	 *            {@link Agency} da compilare
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private static void readAgencyFromXml(XmlPullParser parser, Agency agency)
			throws IOException, XmlPullParserException {
		// Se esiste nell'agenzia
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String settype = parser.getName();
			// Se trovo un id
			// <span class="id_comune">ida</span>
			if (settype.equals("id_comune")) {
				// This reading pattern is shared by all the field readers: next moves to the text
				// event, getText takes its value, and nextTag lands on the span's end tag so that
				// the outer loop sees the next sibling.
				parser.next();
				agency.setId(parser.getText());
				parser.nextTag();
				// Se trovo un name
				// <span class="nome_comune">namea</span>
			} else if (settype.equals("nome_comune")) {
				parser.next();
				agency.setName(parser.getText());
				parser.nextTag();
			} else {
				// Unknown children are skipped whole, so extra fields from the server do not break
				// parsing.
				skip(parser);
			}
		}
	}

	/**
	 * compilatore {@link Window} da xml.
	 * 
	 * @param parser
	 *            {@link XmlPullParser} specifico per Android
	 * @param window
	 *            {@link Window} da compilare
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private static void readWindowFromXml(XmlPullParser parser, Window window)
			throws IOException, XmlPullParserException {
		// Fields may appear in any order. A missing field simply leaves its setter uncalled on the
		// new Window.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String settype = parser.getName();
			// Se trovo un id
			// <span class="id_sportello">113028433040464</span>
			if (settype.equals("id_sportello")) {
				parser.next();
				window.setId(parser.getText());
				parser.nextTag();
			} else if (settype.equals("lettera_sportello")) {
				parser.next();
				// lettera_sportello supplies the letter that WindowTicketRowAdapter shows in its
				// number field.
				window.setLettera(parser.getText());
				parser.nextTag();
				// Se trovo un name
				// <span class="nome_sportello">SEGRETERIA</span>
			} else if (settype.equals("nome_sportello")) {
				parser.next();
				window.setNome(parser.getText());
				parser.nextTag();
				// Se trovo una descrizione
				// <span
				// class="descrizione_sportello">Sportello
				// segreteria</span>
			} else if (settype.equals("descrizione_sportello")) {
				parser.next();
				window.setInfo(parser.getText());
				parser.nextTag();
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * compilatore {@link Ticket} da xml.
	 * 
	 * @param parser
	 *            {@link XmlPullParser} specifico per Android
	 * @param ticket
	 *            {@link Ticket} da compilare
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws ParseException
	 */
	private static void readTicketFromXml(XmlPullParser parser, Ticket ticket)
			throws IOException, XmlPullParserException, ParseException {
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String settype = parser.getName();

			if (settype.equals("IDsportello_biglietto")) {
				parser.next();
				ticket.setIdSportello(parser.getText());
				parser.nextTag();
			} else if (settype.equals("datetime_biglietto")) {
				// A server date in the pattern yyyy-MM-dd HH:mm:ss is rewritten as dd/MM/yyyy
				// HH:mm:ss, which moves the day to the front and the year to the end.
				SimpleDateFormat sdfIn = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				SimpleDateFormat sdfOut = new SimpleDateFormat(
						"dd/MM/yyyy HH:mm:ss");
				parser.next();

				String data = parser.getText();
				// Text that does not match the input pattern throws ParseException, which makes
				// xmlToTickets return null.
				Date date = sdfIn.parse(data);
				
				ticket.setData(sdfOut.format(date));
				parser.nextTag();
			} else if (settype.equals("codice_biglietto")) {
				parser.next();
				ticket.setCodice(parser.getText());
				parser.nextTag();
			} else {
				skip(parser);
			}
		}
	}

	/**
	 * compilatore {@link String} da xml.
	 * 
	 * @param parser
	 *            {@link XmlPullParser} specifico per Android
	 * @param appVersion
	 *            versione in uso
	 * @return url dell'aggiornamento (preceduto da "#" se richiede reset),
	 *         null se non disponibile
	 * @throws IOException
	 * @throws XmlPullParserException
	 * @throws ParseException
	 */
	private static String readCheckUpdateFromXml(XmlPullParser parser,
			String appVersion) throws IOException, XmlPullParserException,
			ParseException {

		// ris records whether the server's version is newer than the app's. ver_url and ver_reset
		// both read it, so ver_number must come before them inside the element.
		boolean ris = false;
		String resurl = null;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String settype = parser.getName();

			if (settype.equals("ver_number")) {
				parser.next();
				// Confronto le versioni parte per parte: 1.10 segue 1.9
				String[] num1 = appVersion.trim().split("\\.");
				String[] num2 = parser.getText().trim().split("\\.");
				int confronto = 0;
				for (int i = 0; confronto == 0 && i < Math.max(num1.length, num2.length); i++) {
					confronto = Integer.compare(i < num1.length ? Integer.parseInt(num1[i]) : 0,
							i < num2.length ? Integer.parseInt(num2[i]) : 0);
				}
				if (confronto < 0) {
					ris = true;
				} else {
					ris = false;
				}

				parser.nextTag();
			} else if (settype.equals("ver_url")) {
				parser.next();
				// Se risposta è true imposto il risultato
				if (ris) {
					// The URL is kept only when the server version is newer, so an equal or older
					// server version yields null.
					resurl = parser.getText();
				}
				parser.nextTag();
			} else if (settype.equals("ver_date")) {
				parser.next();
				parser.getText();
				parser.nextTag();
			} else if (settype.equals("ver_reset")) {
				parser.next();
				String reset = parser.getText();
				// A reset value of exactly 1 on a newer version prefixes the URL with #. When ris
				// is false, the URL stays null whatever the reset value.
				if (reset.equals("1") && ris) {
					resurl = "#" + resurl;
				}
				parser.nextTag();
			} else {
				skip(parser);
			}
		}
		return resurl;
	}

	/**
	 * parsing per gestire il {@link XmlPullParser}.
	 * 
	 * @param parser
	 *            {@link XmlPullParser} specifico per Android
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static void skip(XmlPullParser parser)
			throws XmlPullParserException, IOException {
		// skip must be called on a start tag. Otherwise it throws IllegalStateException, which the
		// public methods treat as a parse failure.
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		// depth counts open elements. For <a><b/></a> entered at a, b's start raises depth to 2,
		// b's end lowers it to 1, and a's end brings it to 0, leaving the parser on a's end tag.
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

}
