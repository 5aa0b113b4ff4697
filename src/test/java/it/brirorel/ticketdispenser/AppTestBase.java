package it.brirorel.ticketdispenser;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import it.brirorel.ticketdispenser.activity.main.MainActivity;
import it.brirorel.ticketdispenser.bluetooth.socket.Printer;
import it.brirorel.ticketdispenser.db.helper.GestioneDB;
import it.brirorel.ticketdispenser.util.converter.MD5;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import ticketws.TicketWebService;

/**
 * Shared test set-up: a clean state for the app's static singletons, the web service stand-in,
 * the app's start through the manifest's launcher intent, the host's part for activities started
 * for a result, and a wait that lets the app's background tasks settle.
 */
public abstract class AppTestBase {

    /** Milliseconds the app waits before acting on some results (LONGTIME). */
    protected static final long LONGTIME = 3500;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    protected TicketWebService webService;

    /** Background tasks of the app still queued or running: AsyncTask runs them on one thread, in order. */
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "AsyncTask");
        thread.setDaemon(true);
        return thread;
    });

    @Before
    public void countBackgroundTasks() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            PENDING.incrementAndGet();
            BACKGROUND.execute(() -> {
                try {
                    task.run();
                } finally {
                    PENDING.decrementAndGet();
                }
            });
        });
    }

    @Before
    public void cleanStatics() throws Exception {
        setStatic(GestioneDB.class, "instance", null);
        setStatic(Printer.class, "instance", null);
        setStatic(Printer.class, "btSocket", null);
        setStatic(Printer.class, "btDevice", null);
        setStatic(Printer.class, "isConnected", false);
        setStatic(MainActivity.class, "started", false);
        setStatic(MainActivity.class, "timer", null);
        setStatic(MainActivity.class, "yetSend", false);
        setStatic(MainActivity.class, "skipUpdate", false);
    }

    @After
    public void stopServers() {
        if (webService != null) webService.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the web service stand-in on the given data lines and points the app at it. */
    protected void startWebService(String... lines) throws Exception {
        webService = new TicketWebService(0, writeData(lines));
        webService.useAsProxy();
    }

    /** Replaces the stand-in's data: agency id|name|PIN, window agency|id|letter|name|info, version. */
    protected Path writeData(String... lines) throws Exception {
        List<String> all = new ArrayList<>(Arrays.asList(lines));
        if (all.stream().noneMatch(l -> l.startsWith("version "))) all.add("version 1.0|ticket.apk|0");
        return Files.write(temp.getRoot().toPath().resolve("ticketws.txt"), all, StandardCharsets.UTF_8);
    }

    /** The app's database, as the app opens it. */
    protected static GestioneDB db() throws Exception {
        return GestioneDB.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Stores an agency as the first-time association leaves it. */
    protected static void storeAgency(String id, String name, String pin) throws Exception {
        db().inserisciAgenzia(id, name, MD5.convert(pin), "", "0");
    }

    /** Starts the app as the launcher does: the manifest's launcher intent, then its activity. */
    protected static ActivityController<?> startApp() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        ActivityController<?> controller = Robolectric.buildActivity(activity.asSubclass(Activity.class), launch).setup();
        settle();
        return controller;
    }

    /** The host's part: opens the activity that the parent started for a result. */
    protected static Activity openStarted(Activity parent) throws Exception {
        ShadowActivity.IntentForResult next = shadowOf(parent).peekNextStartedActivityForResult();
        assertNotNull("nessuna activity avviata", next);
        Class<?> type = Class.forName(next.intent.getComponent().getClassName());
        Activity child = Robolectric.buildActivity(type.asSubclass(Activity.class), next.intent).setup().get();
        settle();
        return child;
    }

    /** The host's part: hands the finished child's result back to the parent. */
    protected static void returnResult(Activity parent, Activity child) {
        ShadowActivity.IntentForResult request = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        settle();
    }

    /** The first activity the app started with the given action, or null. */
    protected static Intent startedWith(Activity activity, String action) {
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /** Types the PIN in the app's PIN dialog and confirms it. */
    protected static void enterPin(String pin) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pinText)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Three taps and a long press on the logo, then the PIN: the way into the secret menu. */
    protected static void secretSequence(MainActivity main, String pin) {
        View logo = main.findViewById(R.id.logoButton);
        logo.performClick();
        logo.performClick();
        logo.performClick();
        logo.performLongClick();
        settle();
        enterPin(pin);
    }

    /** Clicks the button that shows the given label, as the user does. */
    protected static void clickButton(Activity activity, int label) {
        View button = findText(activity.getWindow().getDecorView(), activity.getString(label));
        assertNotNull("nessun pulsante " + activity.getString(label), button);
        button.performClick();
        settle();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = findText(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The letters shown in the main list, in order. */
    protected static String shownLetters(MainActivity main) {
        ListView list = main.findViewById(R.id.fullscreen_content);
        StringBuilder letters = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
            letters.append(firstText(row));
        }
        return letters.toString();
    }

    private static CharSequence firstText(View view) {
        if (view instanceof TextView) return ((TextView) view).getText();
        return firstText(((ViewGroup) view).getChildAt(0));
    }

    protected static String errorText(MainActivity main) {
        return ((TextView) main.findViewById(R.id.errorTextView)).getText().toString();
    }

    /** Moves the app's clock on, running what falls due. */
    protected static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    /** Waits until no background task is left, leaving what they hand to the main thread queued. */
    protected static void awaitBackground() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; PENDING.get() > 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
        }
    }

    /** Waits until no background task is left and the main looper has nothing due. */
    protected static void settle() {
        settle(() -> PENDING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle(), 20000);
    }

    /** Runs the main looper and lets background tasks work until the condition holds or the time is up. */
    protected static boolean settle(BooleanSupplier done, long millis) {
        long wallEnd = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < wallEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
