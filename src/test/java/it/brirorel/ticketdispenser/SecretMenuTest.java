/*
 * Drives MainActivity into the secret menu and checks what the menu does: getting in through the
 * logo sequence and the PIN, resetting the app, and closing the menu or the app. Each test goes
 * through startWithAgency first, so the main screen already has an agency and a window list before
 * the menu is opened. The menu's choices reach MainActivity as result codes passed back with
 * returnResult, and the tests read the outcome from the database, the toasts and the activities
 * started next.
 */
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
import android.view.View;

import it.brirorel.ticketdispenser.activity.FirstTimeActivity;
import it.brirorel.ticketdispenser.activity.main.MainActivity;
import it.brirorel.ticketdispenser.activity.main.SecretMenuActivity;
import it.brirorel.ticketdispenser.bluetooth.service.PrintConnectionService;
import it.brirorel.ticketdispenser.util.bean.Agency;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 12 and 13: into the secret menu, reset and close. */
@RunWith(RobolectricTestRunner.class)
public class SecretMenuTest extends AppTestBase {

    private ActivityController<?> startWithAgency() throws Exception {
        startWebService("agency 1|COMUNE UNO|1234", "window 1|11|A|ANAGRAFE|Certificati");
        storeAgency("1", "COMUNE UNO", "1234");
        return startApp();
    }

    /** Job 7: the logo sequence and the PIN open the menu with the agency; wrong ones open nothing. */
    @Test
    public void secretMenuAccess() throws Exception {
        MainActivity main = (MainActivity) startWithAgency().get();
        View logo = main.findViewById(R.id.logoButton);
        // One click followed by a long click is not the secret sequence, so the app only answers
        // with the wrong-sequence toast.
        logo.performClick();
        logo.performLongClick();
        settle();
        assertEquals("Sequenza Errata", ShadowToast.getTextOfLatestToast());

        secretSequence(main, "9999");
        assertEquals("Pin Errato!\nAccesso Negato", ShadowToast.getTextOfLatestToast());
        // filterEquals compares the action, data, type, categories and component but not the
        // extras, so this checks that the wrong PIN started no SecretMenuActivity at all.
        assertFalse(new Intent(main, SecretMenuActivity.class).filterEquals(shadowOf(main).peekNextStartedActivityForResult().intent));

        secretSequence(main, "1234");
        SecretMenuActivity menu = (SecretMenuActivity) openStarted(main);
        // The menu receives the stored agency as a serializable extra under the key agency.
        assertEquals("COMUNE UNO", ((Agency) menu.getIntent().getSerializableExtra("agency")).getName());
    }

    /** Job 12: a confirmed reset empties the tables, and the app starts again into the first-time association. */
    @Test
    public void resetApp() throws Exception {
        ActivityController<?> controller = startWithAgency();
        MainActivity main = (MainActivity) controller.get();
        // The print connection service was queued at first launch, and getNextStartedService takes
        // it off the queue, so the check after the reset can only see a service started by the new
        // start-up.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        // A synced ticket is stored so that the reset can be seen emptying the tickets as well as
        // the agency and the windows.
        db().inserisciTicket("11", "A001", "01/01/2026 10:00:00", "true");
        secretSequence(main, "1234");
        Activity menu = openStarted(main);
        clickButton(menu, R.string.reset_app);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // The reset waits for confirmation in an AlertDialog, and only the positive button goes
        // ahead.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // A done reset hands result code 25 back to MainActivity.
        assertEquals(25, shadowOf(menu).getResultCode());
        assertNull(db().getAgency());
        assertNull(db().getLastTicket("11", true));
        assertTrue(db().getWindows().isEmpty());

        returnResult(main, menu);
        // After the result, MainActivity starts again. With no agency left, its next started
        // activity is FirstTimeActivity, and PrintConnectionService is started anew.
        advance(LONGTIME);
        MainActivity restarted = (MainActivity) controller.get();
        assertEquals(FirstTimeActivity.class.getName(),
                shadowOf(restarted).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(PrintConnectionService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    /** Job 13: close-app ends the app, close-menu goes back to the list, first-time close ends the app too. */
    @Test
    public void closeAppAndMenu() throws Exception {
        MainActivity main = (MainActivity) startWithAgency().get();
        secretSequence(main, "1234");
        Activity menu = openStarted(main);
        clickButton(menu, R.string.close_menu);
        // Close-menu finishes only the menu, and the main screen stays open with its list of
        // letter A.
        assertTrue(menu.isFinishing());
        returnResult(main, menu);
        assertFalse(main.isFinishing());
        assertEquals("A", shownLetters(main));

        secretSequence(main, "1234");
        menu = openStarted(main);
        clickButton(menu, R.string.close_app);
        // Close-app answers with result code 20, and MainActivity finishes on receiving it.
        assertEquals(20, shadowOf(menu).getResultCode());
        returnResult(main, menu);
        assertTrue(main.isFinishing());

        // Emptying the tables and calling cleanStatics before a new launch make it a first start,
        // so the activity started is the first-time screen, whose own close-app button also ends
        // MainActivity.
        db().reset();
        cleanStatics();
        main = (MainActivity) startApp().get();
        Activity first = openStarted(main);
        clickButton(first, R.string.close_app);
        returnResult(main, first);
        assertTrue(main.isFinishing());
    }
}
