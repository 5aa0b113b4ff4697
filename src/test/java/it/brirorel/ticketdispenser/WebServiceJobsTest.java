package it.brirorel.ticketdispenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import it.brirorel.ticketdispenser.activity.FirstTimeActivity;
import it.brirorel.ticketdispenser.activity.main.MainActivity;
import it.brirorel.ticketdispenser.util.bean.Agency;
import it.brirorel.ticketdispenser.util.converter.MD5;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 9 and 10 against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceJobsTest extends AppTestBase {

    private static final String[] TWO_AGENCIES = {
            "agency 1|COMUNE UNO|1234", "agency 2|COMUNE DUE|5678",
            "window 1|11|A|ANAGRAFE|Certificati", "window 1|12|B|TRIBUTI|Tasse",
            "window 2|21|C|SEGRETERIA|Protocollo"};

    /** Job 2: the agencies are listed; the right PIN stores the agency and brings back its windows. */
    @Test
    public void firstTimeAssociationWithRightPin() throws Exception {
        startWebService(TWO_AGENCIES);
        MainActivity main = (MainActivity) startApp().get();
        FirstTimeActivity first = (FirstTimeActivity) openStarted(main);
        ListView agencies = first.findViewById(R.id.agenciesListView);
        // The list keeps the data order, so position 1 is COMUNE DUE, whose right PIN is 5678.
        assertEquals(2, agencies.getCount());
        assertEquals("COMUNE DUE", ((Agency) agencies.getItemAtPosition(1)).getName());

        shadowOf(agencies).performItemClick(1);
        enterPin("5678");
        advance(LONGTIME);
        // A successful association answers with result code 1.
        assertEquals(1, shadowOf(first).getResultCode());
        returnResult(main, first);

        // The stored row is id#name#PIN digest#0, so the PIN is kept only as its MD5 digest.
        assertEquals("2#COMUNE DUE#" + MD5.convert("5678") + "#0", db().getAgency());
        // Only agency 2's window C is shown, because the windows are asked for by the chosen
        // agency.
        assertEquals("C", shownLetters(main));
    }

    /** Job 2: a wrong PIN stores nothing and the main screen reports the failed initialisation. */
    @Test
    public void firstTimeAssociationWithWrongPin() throws Exception {
        startWebService(TWO_AGENCIES);
        MainActivity main = (MainActivity) startApp().get();
        FirstTimeActivity first = (FirstTimeActivity) openStarted(main);
        shadowOf((ListView) first.findViewById(R.id.agenciesListView)).performItemClick(0);
        enterPin("0000");
        advance(LONGTIME);
        returnResult(main, first);
        // The second advance gives MainActivity time to act on the failed result before the error
        // text is read.
        advance(LONGTIME);

        assertNull(db().getAgency());
        assertEquals("Errore Inizializzazione", errorText(main));
    }

    /** Job 1: the windows come with the row layout fitting their count, are stored, and stand in when the service has none. */
    @Test
    public void startUpLoadsWindowsByCount() throws Exception {
        String[] letters = {"A", "B", "C", "D"};
        // rowIds is indexed by count - 2: two windows use titleNumberText_le_two, three use
        // titleNumberText_e_three and four use titleNumberText.
        int[] rowIds = {R.id.titleNumberText_le_two, R.id.titleNumberText_e_three, R.id.titleNumberText};
        startWebService();
        storeAgency("1", "COMUNE UNO", "1234");
        for (int count = 2; count <= 4; count++) {
            String[] data = new String[count + 1];
            data[0] = "agency 1|COMUNE UNO|1234";
            // For example, with count 3 the windows have ids 0, 1 and 2 and letters A, B and C,
            // and the first row must contain titleNumberText_e_three.
            for (int i = 0; i < count; i++) data[i + 1] = "window 1|" + i + "|" + letters[i] + "|NOME " + i + "|INFO";
            writeData(data);
            cleanStatics();
            MainActivity main = (MainActivity) startApp().get();
            ListView list = main.findViewById(R.id.fullscreen_content);
            assertEquals(String.join("", Arrays.copyOf(letters, count)), shownLetters(main));
            assertNotNull(list.getAdapter().getView(0, null, list).findViewById(rowIds[count - 2]));
            assertEquals(count, db().getWindows().size());
        }
        // The service now lists no windows, yet the screen shows ABCD, the four windows stored by
        // the last round, and no error text.
        writeData("agency 1|COMUNE UNO|1234");
        cleanStatics();
        MainActivity main = (MainActivity) startApp().get();
        assertEquals("ABCD", shownLetters(main));
        assertEquals("", errorText(main));
    }

    /** Job 9: the ten-minute timer and the secret menu's refresh both reload the service's windows. */
    @Test
    public void refreshWindows() throws Exception {
        startWebService(TWO_AGENCIES);
        storeAgency("1", "COMUNE UNO", "1234");
        MainActivity main = (MainActivity) startApp().get();
        assertEquals("AB", shownLetters(main));

        writeData("agency 1|COMUNE UNO|1234", "window 1|13|D|URP|Informazioni");
        // Idling the main looper for ten minutes fires the refresh timer. The reload runs in the
        // background, so after awaitBackground the list still shows AB, and only settle brings D
        // to the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        awaitBackground();
        assertEquals("AB", shownLetters(main));
        settle();
        assertEquals("D", shownLetters(main));
        // Stored windows read back as id#name#description#letter.
        assertEquals("13#URP#Informazioni#D", db().getWindows().get(0));

        writeData("agency 1|COMUNE UNO|1234", "window 1|14|E|POLIZIA|Permessi", "window 1|15|F|SUAP|Imprese");
        secretSequence(main, "1234");
        Activity menu = openStarted(main);
        clickButton(menu, R.string.update_windows);
        returnResult(main, menu);
        // The menu's refresh answers with result code 22, and the list then shows E and F.
        assertEquals(22, shadowOf(menu).getResultCode());
        assertEquals("EF", shownLetters(main));
    }

    private void offerUpdate(String reset) throws Exception {
        Files.write(temp.getRoot().toPath().resolve("update.apk"), "PACCHETTO 2.0".getBytes(StandardCharsets.UTF_8));
        startWebService("agency 1|COMUNE UNO|1234", "window 1|11|A|ANAGRAFE|Certificati", "version 2.0|update.apk|" + reset);
    }

    private static void assertInstallStarted(MainActivity main) throws Exception {
        // The package must be downloaded to TicketDispenser/download/ticket.apk on external
        // storage and handed to an ACTION_VIEW intent as a package archive, and MainActivity
        // finishes.
        File apk = new File(Environment.getExternalStorageDirectory(), "TicketDispenser/download/ticket.apk");
        assertEquals("PACCHETTO 2.0", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
        Intent install = startedWith(main, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertTrue(main.isFinishing());
    }

    /** Job 10: a newer version is downloaded to external storage and handed to the installer. */
    @Test
    public void newerVersionIsInstalled() throws Exception {
        offerUpdate("0");
        MainActivity main = (MainActivity) startApp().get();
        assertInstallStarted(main);
    }

    /** Job 10: with the reset flag, the reset is confirmed and done before the install. */
    @Test
    public void newerVersionWithResetIsConfirmedFirst() throws Exception {
        offerUpdate("1");
        storeAgency("1", "COMUNE UNO", "1234");
        MainActivity main = (MainActivity) startApp().get();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Nothing is installed while the reset dialog waits for an answer.
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("E' necessario un reset"));
        assertNull(startedWith(main, Intent.ACTION_VIEW));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // The confirmed reset removes the stored agency before the install starts.
        assertNull(db().getAgency());
        assertInstallStarted(main);
    }

    /** Job 10: a declined reset or a package that can't be downloaded starts the app without the update. */
    @Test
    public void startsWithoutUpdate() throws Exception {
        offerUpdate("1");
        storeAgency("1", "COMUNE UNO", "1234");
        ActivityController<?> controller = startApp();
        // Declining the reset drops the update, and start-up goes on with window A.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        MainActivity main = (MainActivity) controller.get();
        assertEquals("A", shownLetters(main));
        assertNull(startedWith(main, Intent.ACTION_VIEW));

        writeData("agency 1|COMUNE UNO|1234", "window 1|11|A|ANAGRAFE|Certificati", "version 2.0|mancante.apk|0");
        cleanStatics();
        controller = startApp();
        main = (MainActivity) controller.get();
        assertEquals("A", shownLetters(main));
        assertNull(startedWith(main, Intent.ACTION_VIEW));
        assertFalse(main.isFinishing());
    }

    /** Job 10: the secret menu's check installs a newer version, and reports a package it can't download. */
    @Test
    public void secretMenuUpdate() throws Exception {
        startWebService("agency 1|COMUNE UNO|1234", "window 1|11|A|ANAGRAFE|Certificati");
        storeAgency("1", "COMUNE UNO", "1234");
        MainActivity main = (MainActivity) startApp().get();
        // The data changes after start-up, so only the menu's check sees the version line naming
        // the missing package.
        writeData("agency 1|COMUNE UNO|1234", "window 1|11|A|ANAGRAFE|Certificati", "version 2.0|mancante.apk|0");
        secretSequence(main, "1234");
        Activity menu = openStarted(main);
        clickButton(menu, R.string.check_update);
        // The check answers -23 when the package can't be downloaded, as it does when there is no
        // newer version, and 23 when a package was downloaded.
        assertEquals(-23, shadowOf(menu).getResultCode());
        returnResult(main, menu);
        assertNull(startedWith(main, Intent.ACTION_VIEW));

        Files.write(temp.getRoot().toPath().resolve("update.apk"), "PACCHETTO 2.0".getBytes(StandardCharsets.UTF_8));
        writeData("agency 1|COMUNE UNO|1234", "window 1|11|A|ANAGRAFE|Certificati", "version 2.0|update.apk|0");
        secretSequence(main, "1234");
        menu = openStarted(main);
        clickButton(menu, R.string.check_update);
        assertEquals(23, shadowOf(menu).getResultCode());
        returnResult(main, menu);
        assertInstallStarted(main);
    }

    /** Job 10: the secret menu's check answers that there is no newer version. */
    @Test
    public void noNewerVersion() throws Exception {
        startWebService(TWO_AGENCIES);
        storeAgency("1", "COMUNE UNO", "1234");
        MainActivity main = (MainActivity) startApp().get();
        secretSequence(main, "1234");
        Activity menu = openStarted(main);
        clickButton(menu, R.string.check_update);
        assertEquals(-23, shadowOf(menu).getResultCode());
        returnResult(main, menu);
        // The app reports this case with the toast Nessun Aggiornamento and starts no install.
        assertEquals("Nessun Aggiornamento", ShadowToast.getTextOfLatestToast());
        assertNull(startedWith(main, Intent.ACTION_VIEW));
    }
}
