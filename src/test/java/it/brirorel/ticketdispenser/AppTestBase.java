package it.brirorel.ticketdispenser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import it.brirorel.ticketdispenser.activity.main.MainActivity;
import it.brirorel.ticketdispenser.bluetooth.socket.Printer;
import it.brirorel.ticketdispenser.db.helper.GestioneDB;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared test set-up: a clean state for the app's static singletons, the app's start through the
 * manifest's launcher intent, and a wait that lets the app's background tasks settle.
 */
public abstract class AppTestBase {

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
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app as the launcher does: the manifest's launcher intent, then its activity. */
    protected static ActivityController<?> startApp() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Class<?> activity = Class.forName(launch.getComponent().getClassName());
        ActivityController<?> controller = Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class), launch).setup();
        settle();
        return controller;
    }

    /** Waits until no background task runs and the main looper has nothing due. */
    protected static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        settle(() -> pool.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle(), 20000);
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
