package it.brirorel.ticketdispenser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import it.brirorel.ticketdispenser.bluetooth.service.PrintConnectionService;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import ticketws.TicketWebService;

/**
 * The start (README): Robolectric hosts the app. This example does the host's part only: it
 * starts the web service stand-in (stubs/ticketws) with its own data and the FTP log server, pairs
 * a thermal printer (Robolectric's Bluetooth shadows), launches MainActivity through the manifest's
 * launcher intent, runs the service and opens the activity the app starts, lets start-up settle
 * and prints what the screen then shows and what the printer received. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends AppTestBase {

    /** The app's log (MyLogger), kept quiet here so that the screen stands out. */
    private static final Logger APP_LOG = Logger.getLogger("SCUX");

    @Test
    public void start() throws Exception {
        APP_LOG.setLevel(Level.OFF);
        webService = new TicketWebService(0, TicketWebService.DEFAULT_DATA);
        webService.useAsProxy();
        PairedPrinter printer = new PairedPrinter("Thermal Printer");
        FtpLogServer logServer = new FtpLogServer(temp.newFolder("ftp"), true);
        Activity front = startApp().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null) {
            Robolectric.buildService(PrintConnectionService.class, service).create();
        }
        settle();
        print(front);
        ShadowActivity.IntentForResult next = shadowOf(front).peekNextStartedActivityForResult();
        if (next != null && next.intent.getComponent() != null) {
            front = openStarted(front);
            print(front);
        }
        System.out.println("== Stampante");
        System.out.println(printer.text().replaceAll("\u001b.|\u001d..", "").replaceAll("\n+", "\n  ").trim());
        printer.close();
        logServer.close();
        System.out.println("== Server FTP dei log: " + String.join(", ", new File(temp.getRoot(), "ftp").list()));
    }

    private static void print(Activity activity) {
        System.out.println("== Schermo: " + activity.getClass().getSimpleName());
        printViews(activity.getWindow().getDecorView(), "  ");
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            System.out.println(indent + "lista (" + list.getCount() + " righe)");
            for (int i = 0; i < list.getCount(); i++) {
                printViews(list.getAdapter().getView(i, null, list), indent + "  - ");
            }
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) System.out.println(indent + text);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printViews(group.getChildAt(i), indent);
        }
    }
}
