package it.brirorel.ticketdispenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.brirorel.ticketdispenser.db.helper.GestioneDB;
import it.brirorel.ticketdispenser.exception.Converter.XmlConverterError;
import it.brirorel.ticketdispenser.util.bean.Ticket;
import it.brirorel.ticketdispenser.util.bean.Window;
import it.brirorel.ticketdispenser.util.converter.MD5;
import it.brirorel.ticketdispenser.util.converter.XMLConverter;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the service's answers, the stored tickets and the PIN digest. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTestBase {

    private static String xml(String children) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><risposta>" + children + "</risposta>";
    }

    private static String version(String number, String reset) throws Throwable {
        return XMLConverter.xmlToCheckUpdate(xml("<ver><ver_number>" + number + "</ver_number><ver_url>http://u/t.apk</ver_url>"
                + "<ver_date>2026-01-01</ver_date><ver_reset>" + reset + "</ver_reset></ver>"), "1.5");
    }

    /** An update is offered only for a higher version, compared part by part; the reset flag marks it with #. */
    @Test
    public void updateOffer() throws Throwable {
        assertEquals("http://u/t.apk", version("1.6", "0"));
        assertEquals("http://u/t.apk", version("1.10", "0"));
        assertEquals("#http://u/t.apk", version("2", "1"));
        assertNull(version("1.5", "1"));
        assertNull(version("1.4", "0"));
    }

    /** The token is taken only when it names the agency asked for; an error answer is an error. */
    @Test
    public void tokenAnswer() throws Throwable {
        String token = "<token><id_token>7</id_token><value_token>abc</value_token></token>";
        assertEquals("abc", XMLConverter.xmlSetAgency("7", xml(token)));
        assertNull(XMLConverter.xmlSetAgency("8", xml(token)));
        try {
            XMLConverter.xmlSetAgency("7", xml("<error><message_error>pin errato</message_error></error>"));
            fail();
        } catch (XmlConverterError e) {
            assertEquals("XML di errore: pin errato", e.getMessage());
        }
    }

    /** The ticket's date is turned to the printed form; a ticket with a bad date is no ticket. */
    @Test
    public void ticketAnswer() throws Throwable {
        Ticket ticket = XMLConverter.xmlToTickets(xml("<biglietto><IDsportello_biglietto>11</IDsportello_biglietto>"
                + "<datetime_biglietto>2026-03-04 05:06:07</datetime_biglietto><codice_biglietto>A001</codice_biglietto></biglietto>"));
        assertEquals("04/03/2026 05:06:07", ticket.getData());
        assertEquals("A001", ticket.getCodice());
        assertNull(XMLConverter.xmlToTickets(xml("<biglietto><datetime_biglietto>ieri</datetime_biglietto></biglietto>")));
    }

    /** The last ticket is looked up by window and sync state, newest first. */
    @Test
    public void lastTicketByWindowAndSync() throws Exception {
        GestioneDB db = db();
        db.inserisciTicket("11", "xA001", "d1", "false");
        db.inserisciTicket("11", "xA002", "d2", "false");
        db.inserisciTicket("11", "A003", "d3", "true");
        db.inserisciTicket("12", "xB001", "d4", "false");
        assertEquals("11#xA002#d2#false", db.getLastTicket("11", false));
        assertEquals("11#A003#d3#true", db.getLastTicket("11", true));
        assertNull(db.getLastTicket("13", false));
    }

    /** Saving the windows replaces the stored set and reports that it was saved. */
    @Test
    public void windowsSaved() throws Exception {
        Window window = new Window();
        window.setId("11");
        window.setNome("ANAGRAFE");
        window.setInfo("Certificati");
        window.setLettera("A");
        assertTrue(db().inserisciSportelli(Arrays.asList(window, window)));
        assertTrue(db().inserisciSportelli(Collections.singletonList(window)));
        assertEquals(Collections.singletonList("11#ANAGRAFE#Certificati#A"), db().getWindows());
    }

    /** The PIN travels and is stored as its MD5 digest in 32 hex digits. */
    @Test
    public void pinDigest() throws Exception {
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", MD5.convert("1234"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", MD5.convert("a"));
    }
}
