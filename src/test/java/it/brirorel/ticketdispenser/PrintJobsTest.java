/*
 * Exercises ticket printing through the app's screens. Each test seeds a web service and a stored
 * agency with windows A and B, taps list rows, and checks the bytes the PairedPrinter received,
 * the ticket stored in the database, the toast and the error line. The received bytes are split
 * into image bands by their header, so a ticket's layout is checked band by band as dark or blank.
 * Tests cover a normal print with a reconnect, offline substitute tickets up to the limit, a
 * failed print that rings and blocks the list, the status ticket and the secret menu's test
 * ticket.
 */
package it.brirorel.ticketdispenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.ListView;

import it.brirorel.ticketdispenser.activity.main.MainActivity;
import it.brirorel.ticketdispenser.bluetooth.service.PrintConnectionService;
import it.brirorel.ticketdispenser.bluetooth.socket.Printer;
import it.brirorel.ticketdispenser.util.converter.MD5;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 3, 4, 5, 6 and 8: printing on the Bluetooth printer. */
@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest extends AppTestBase {

    /**
     * The byte sequence counted as one cut; each ticket printed in these tests is followed by one.
     */
    private static final byte[] CUT = {0x1D, 0x56, 0};
    /** Bit image mode, then the width (550) low byte first: the start of each 24-row band. */
    private static final byte[] BAND = {0x1B, 0x2A, 33, (byte) (550 & 0xff), (byte) (550 >> 8)};

    /** The tablet's default alarm sound and its ring volume, as a device has them. */
    @Before
    public void deviceAlarmSound() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        Uri alarm = Uri.parse("content://media/internal/audio/media/1");
        RingtoneManager.setActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(), RingtoneManager.TYPE_ALARM, alarm);
        // Gives every media source a 60000 ms duration and no preparation delay, so the alarm
        // ringtone of the print-failure test is still playing when checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Windows 11 (letter A) and 12 (letter B) show in that order, so list position 0 prints for
     * window 11 and position 1 for window 12.
     */
    private MainActivity startWithWindows() throws Exception {
        startWebService("agency 1|COMUNE UNO|1234", "window 1|11|A|ANAGRAFE|Certificati", "window 1|12|B|TRIBUTI|Tasse");
        storeAgency("1", "COMUNE UNO", "1234");
        MainActivity main = (MainActivity) startApp().get();
        assertEquals("AB", shownLetters(main));
        return main;
    }

    /**
     * settle lets the print's background work and its main-thread follow-up finish before the test
     * looks at results.
     */
    private static void tap(MainActivity main, int position) {
        shadowOf((ListView) main.findViewById(R.id.fullscreen_content)).performItemClick(position);
        settle();
    }

    /**
     * Counts every offset where part starts, overlaps included: counting {1,1} in {1,1,1} gives 2.
     */
    private static int count(byte[] data, byte[] part) {
        int found = 0;
        for (int i = 0; i + part.length <= data.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) j++;
            if (j == part.length) found++;
        }
        return found;
    }

    /** The 21 image bands of each ticket the printer received, 550 columns of 3 bytes each. */
    private static List<byte[]> bands(byte[] data) {
        List<byte[]> bands = new ArrayList<>();
        for (int i = 0; i + BAND.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + BAND.length), BAND)) {
                // Takes the 1650 bytes (550 columns of 3 bytes) after each header; copyOfRange
                // pads with zeros if the data ends sooner.
                bands.add(Arrays.copyOfRange(data, i + BAND.length, i + BAND.length + 550 * 3));
            }
        }
        return bands;
    }

    private static boolean dark(byte[] band) {
        for (byte b : band) if (b != 0) return true;
        return false;
    }

    private Object field(Object owner, String name) throws Exception {
        // getDeclaredField finds only fields declared on the owner's own class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Job 3: a tap prints the service's ticket as an image, cuts it, stores it as synced and names it. */
    @Test
    public void tapPrintsTicket() throws Exception {
        try (PairedPrinter printer = new PairedPrinter("Thermal Printer")) {
            MainActivity main = startWithWindows();
            tap(main, 1);
            byte[] sent = printer.bytes();
            // 488 rows in bands of 24, each 550 columns wide
            List<byte[]> bands = bands(sent);
            // 488 rows at 24 per band: 20 bands cover 480 rows, and the last 8 rows need a 21st.
            assertEquals(21, bands.size());
            assertTrue(dark(bands.get(0)) && dark(bands.get(10)));
            // Band 4 stays blank on an online ticket; it is dark on a substitute one.
            assertFalse("riga TICKET SOSTITUTIVO", dark(bands.get(4)));
            assertEquals(1, count(sent, CUT));
            // Stored as window id, code, date and time, and synced flag, joined by '#': B001 is
            // the first ticket of window 12.
            assertTrue(db().getLastTicket("12", true).matches("12#B001#\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d#true"));
            assertEquals("Stampato BigliettoB001", ShadowToast.getTextOfLatestToast());

            // a reset connection is closed, and the next ticket goes through a new one
            Field socket = Printer.class.getDeclaredField("btSocket");
            socket.setAccessible(true);
            BluetoothSocket first = (BluetoothSocket) socket.get(null);
            // Printer.reset closes the current connection; the next tap must open a new one.
            Printer.reset();
            // the device hands out a new socket for the next connection, as a real one does
            ShadowBluetoothDevice.reset();
            tap(main, 1);
            assertFalse(first.isConnected());
            // Two cuts in all: one per ticket over both connections.
            assertEquals(2, count(printer.bytes(), CUT));
        }
    }

    /** Job 4: with the service down, substitute tickets continue from the last one until the offline limit. */
    @Test
    public void offlineSubstituteTickets() throws Exception {
        try (PairedPrinter printer = new PairedPrinter("Thermal Printer")) {
            MainActivity main = startWithWindows();
            // With the web service down, the next taps print substitute tickets.
            webService.stop();
            tap(main, 0);
            tap(main, 0);
            assertEquals("Stampato Biglietto CustomxA002", ShadowToast.getTextOfLatestToast());
            // The first 8 characters hold the window id and the code; the second tap gave xA002.
            assertEquals("11#xA002", db().getLastTicket("11", false).substring(0, 8));
            assertTrue(db().getLastTicket("11", false).endsWith("#false"));
            assertEquals("MODALITA' TICKET SOSTITUTIVO", errorText(main));
            List<byte[]> bands = bands(printer.bytes());
            // Two tickets of 21 bands each; band 25 is band 4 of the second ticket.
            assertEquals(42, bands.size());
            assertTrue("riga TICKET SOSTITUTIVO", dark(bands.get(21 + 4)));
            // The stored agency's last field counts the substitute tickets printed: 2 after two
            // taps.
            assertTrue(db().getAgency().endsWith("#2"));

            // Setting the stored count to 49 makes the next tap reach the offline limit.
            db().updateAgenzia("1", "COMUNE UNO", MD5.convert("1234"), "", "49");
            tap(main, 0);
            assertEquals("Limite OFFLINE raggiunto!", errorText(main));
            // Still 42 bands: nothing was printed past the limit.
            assertEquals(42, bands(printer.bytes()).size());
        }
    }

    /** Job 5: a failed print shows the error, blocks the list and rings until the user interacts. */
    @Test
    public void printFailureBlocksListAndRings() throws Exception {
        // No PairedPrinter in this test, so no device is paired and the print fails.
        MainActivity main = startWithWindows();
        tap(main, 0);
        assertEquals("Impossibile stampare il biglietto (Errore Bluetooth)", errorText(main));
        Ringtone ring = (Ringtone) field(main, "ring");
        assertTrue(ring.isPlaying());
        // Any user interaction stops the ring.
        main.onUserInteraction();
        assertFalse(ring.isPlaying());
        tap(main, 1);
        assertEquals("Lista Ticket Bloccata!\nNecessario intervento di un operatore!", errorText(main));
        // The blocked tap stored no ticket for window 12.
        assertNull(db().getLastTicket("12", true));
    }

    /** Job 6: the printer service prints the status ticket when it starts. */
    @Test
    public void statusTicket() throws Exception {
        try (PairedPrinter printer = new PairedPrinter("Thermal Printer")) {
            MainActivity main = startWithWindows();
            // MainActivity started the printer service; creating it from that intent prints the
            // status ticket.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(PrintConnectionService.class, service).create();
            settle();
            String text = printer.text();
            assertTrue(text, text.contains("STATUS APP - VER: 1.0"));
            assertTrue(text, text.matches("(?s).*DATA: \\d\\d/\\d\\d/\\d{4} .*"));
            assertTrue(text, text.contains("BLUETOOTH STATUS: OK"));
            assertTrue(text, text.contains("WI-FI STATUS: OK"));
            assertTrue(text, text.contains("AGENZIA: COMUNE UNO"));
            // Each window is listed as letter:name, indented, below the SPORTELLI line.
            assertTrue(text, text.matches("(?s).*SPORTELLI\n +A:ANAGRAFE\n +B:TRIBUTI\n.*"));
            assertTrue(text, text.endsWith(new String(CUT, StandardCharsets.ISO_8859_1)));

            webService.stop();
            cleanStatics();
            Robolectric.buildService(PrintConnectionService.class, service).create();
            settle();
            // Only the second status ticket is checked: with the web service stopped, it reports
            // Wi-Fi K.O.
            assertTrue(printer.text().substring(text.length()).contains("WI-FI STATUS: K.O."));
        }
    }

    /** Job 8: the secret menu prints the test ticket; without a printer the main list is blocked. */
    @Test
    public void testTicketFromSecretMenu() throws Exception {
        try (PairedPrinter printer = new PairedPrinter("Thermal Printer")) {
            MainActivity main = startWithWindows();
            secretSequence(main, "1234");
            Activity menu = openStarted(main);
            clickButton(menu, R.string.print_test_ticket);
            // The menu finishes with result code 21 when the test ticket printed, and -21 when it
            // could not.
            assertEquals(21, shadowOf(menu).getResultCode());
            returnResult(main, menu);
            assertEquals("Stampa effettuata", ShadowToast.getTextOfLatestToast());
            assertEquals(21, bands(printer.bytes()).size());
        }
        // Printer closed and statics reset; with no bonded device, the app starts again without a
        // printer.
        cleanStatics();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        MainActivity main = startWithWindows();
        secretSequence(main, "1234");
        Activity menu = openStarted(main);
        clickButton(menu, R.string.print_test_ticket);
        assertEquals(-21, shadowOf(menu).getResultCode());
        returnResult(main, menu);
        assertEquals("Impossibile stampare il biglietto (Errore Bluetooth)", errorText(main));
        tap(main, 0);
        assertEquals("Lista Ticket Bloccata!\nNecessario intervento di un operatore!", errorText(main));
    }
}
