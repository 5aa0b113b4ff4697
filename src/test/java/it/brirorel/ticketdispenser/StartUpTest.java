/*
 * Checks MainActivity as launched: the kiosk screen, and with an empty database the first step of
 * start-up.
 */
package it.brirorel.ticketdispenser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import it.brirorel.ticketdispenser.activity.FirstTimeActivity;
import it.brirorel.ticketdispenser.activity.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends AppTestBase {

    /** Job 14: the kiosk screen hides the action bar and system bars and ignores back and home. */
    @Test
    public void kioskScreen() throws Exception {
        MainActivity main = (MainActivity) startApp().get();
        assertFalse(main.getSupportActionBar().isShowing());
        View list = main.findViewById(R.id.fullscreen_content);
        // The hide-navigation flag is read from the list view fullscreen_content, which carries
        // the system UI flags.
        assertTrue((list.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // dispatchKeyEvent returning true means the activity consumed the HOME key.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));
    }

    /** Job 1, first branch: with no agency stored, start-up opens the first-time association. */
    @Test
    public void emptyDatabaseOpensFirstTimeActivity() throws Exception {
        MainActivity main = (MainActivity) startApp().get();
        // The first-time screen is started after launch rather than during it, so the test waits,
        // with a limit of 10000, until a start request is queued. getNextStartedActivityForResult
        // then takes that request off the queue.
        assertTrue(settle(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 10000));
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(FirstTimeActivity.class.getName(), started.getComponent().getClassName());
    }
}
