/*
 * Checks the log upload against an in-process FTP server. At start-up the app sends today's info
 * and error logs plus a log left from yesterday, then deletes the leftover, and the secret menu's
 * send button uploads again. A leftover the server can't store stays on the tablet, and a refused
 * login gives a failure toast with nothing uploaded.
 */
package it.brirorel.ticketdispenser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import it.brirorel.ticketdispenser.activity.main.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the logs go to the FTP log server. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest extends AppTestBase {

    /**
     * Eight-digit year, month and day prefix of the log file names, taken once when the class
     * loads; YESTERDAY is now minus 24 hours in the same format.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private static final String YESTERDAY = new SimpleDateFormat("yyyyMMdd").format(new Date(System.currentTimeMillis() - 24L * 3600 * 1000));

    /**
     * Sorts in place and returns the same array, since File.list gives names in no fixed order.
     */
    private static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }

    /** Leaves a log of yesterday on the tablet, and an agency with its web service. */
    private File leftoverAndAgency(String name) throws Exception {
        File logs = new File(Environment.getExternalStorageDirectory(), "TicketDispenser/log");
        // mkdirs returns true only if it created the folder, so each test starts with no log
        // folder left behind.
        assertTrue(logs.mkdirs());
        File leftover = new File(logs, name);
        Files.write(leftover.toPath(), "ieri".getBytes());
        startWebService("agency 1|COMUNE UNO|1234", "window 1|11|A|ANAGRAFE|Certificati");
        storeAgency("1", "COMUNE UNO", "1234");
        return leftover;
    }

    /** Start-up sends today's logs and yesterday's leftover, and the secret menu sends them again. */
    @Test
    public void startUpAndSecretMenuSendLogs() throws Exception {
        File home = temp.newFolder("ftp");
        File leftover = leftoverAndAgency(YESTERDAY + "_1_info.log");
        // try-with-resources stops the FTP server even when an assertion fails.
        try (FtpLogServer ftp = new FtpLogServer(home, true)) {
            MainActivity main = (MainActivity) startApp().get();
            assertEquals("Invio logs eseguito", ShadowToast.getTextOfLatestToast());
            assertArrayEquals(new String[] {YESTERDAY + "_1_info.log", TODAY + "_1_error.log", TODAY + "_1_info.log"}, sorted(home.list()));
            assertEquals("ieri", new String(Files.readAllBytes(new File(home, YESTERDAY + "_1_info.log").toPath())));
            assertFalse(leftover.exists());
            assertTrue(new String(Files.readAllBytes(new File(home, TODAY + "_1_info.log").toPath())).contains("SCUX:I"));
            // No child process of the test JVM may still be running once the upload is done.
            assertEquals("logcat lasciato in esecuzione", 0, ProcessHandle.current().children().count());

            // Empties the server folder so the second send is checked on its own.
            for (File sent : home.listFiles()) assertTrue(sent.delete());
            secretSequence(main, "1234");
            Activity menu = openStarted(main);
            clickButton(menu, R.string.send_log);
            returnResult(main, menu);
            assertEquals("Invio logs eseguito", ShadowToast.getTextOfLatestToast());
            // Only today's two logs this time: the leftover was deleted after the first send.
            assertArrayEquals(new String[] {TODAY + "_1_error.log", TODAY + "_1_info.log"}, sorted(home.list()));
        }
    }

    /** Yesterday's log that the server doesn't take stays on the tablet for the next send. */
    @Test
    public void refusedLeftoverIsKept() throws Exception {
        File home = temp.newFolder("ftp");
        // A folder with the leftover's name stops the server from storing a file under that name,
        // so that upload fails.
        assertTrue(new File(home, YESTERDAY + "_1_error.log").mkdir());
        File leftover = leftoverAndAgency(YESTERDAY + "_1_error.log");
        try (FtpLogServer ftp = new FtpLogServer(home, true)) {
            startApp();
            assertTrue(leftover.exists());
        }
    }

    /** A server refusing the login: the app says the logs could not be sent. */
    @Test
    public void refusedLogin() throws Exception {
        File home = temp.newFolder("ftp");
        startWebService("agency 1|COMUNE UNO|1234", "window 1|11|A|ANAGRAFE|Certificati");
        storeAgency("1", "COMUNE UNO", "1234");
        try (FtpLogServer ftp = new FtpLogServer(home, false)) {
            startApp();
            assertEquals("Impossibile inviare i logs", ShadowToast.getTextOfLatestToast());
            // Nothing was written to the server's folder.
            assertEquals(0, home.list().length);
        }
    }
}
