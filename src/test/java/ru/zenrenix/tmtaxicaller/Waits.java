package ru.zenrenix.tmtaxicaller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper while the app's pool threads talk to the stub servers. */
public final class Waits
{
    private static final long TIMEOUT_MS = 20000;

    private Waits() { }

    public static <T> T until(Callable<T> condition)
    {
        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        try {
            while (true) {
                // Queued main-looper work runs before each check, so answers posted from pool
                // threads reach the UI.
                shadowOf(Looper.getMainLooper()).idle();
                T value = condition.call();
                // Any value other than null or Boolean.FALSE ends the wait, so a callable may
                // return a row index, and 0 counts as found.
                if (value != null && !Boolean.FALSE.equals(value)) {
                    return value;
                }
                // The condition is checked once more after the 20 s deadline passes, and only then
                // does the wait fail.
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(25);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper for the given real time. */
    public static void pause(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        until(() -> System.currentTimeMillis() >= end);
    }

    /** The next activity the given one starts. */
    public static Intent started(final Activity activity)
    {
        // getNextStartedActivity removes the intent it returns, so each call waits for a further
        // start.
        return until(() -> shadowOf(activity).getNextStartedActivity());
    }
}
