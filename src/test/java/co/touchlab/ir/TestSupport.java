/*
 * Helpers that the tests and the example use around the library's calls: a reset of its static
 * state, a run of the upload service for each intent the library started, and a filter for
 * new-version broadcasts.
 */
package co.touchlab.ir;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import co.touchlab.ir.process.UploadManagerService;
import co.touchlab.ir.util.Prefs;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests and the example need beside the library's own calls.
 */
public class TestSupport
{
    /**
     * Robolectric keeps the library's static state from one test to the next: this gives each test
     * an enabled MemLog and the mode Active, as a new process has.
     */
    public static void freshLibrary(Context context) throws Exception
    {
        Field instance = MemLog.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance lets the next MemLog.getInstance start a new, enabled log;
        // setAccessible lets reflection write the field whatever its access.
        instance.set(null, null);
        Prefs.setModeValue(context, Prefs.Mode.Active.name());
    }

    /**
     * Android's part: runs UploadManagerService for each intent that the library started, waits for
     * the threads that the service starts, then delivers the broadcasts that they sent.
     */
    public static void runStartedServices(Application app) throws InterruptedException
    {
        Intent intent;
        int startId = 0;
        // Each pass polls the queue again, so intents started while a service runs are handled
        // too.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            // ++startId gives each start a distinct id: 1, 2, 3 and so on.
            Robolectric.buildService(UploadManagerService.class, intent).create().startCommand(0, ++startId);
            // Joins every live thread whose class is nested in UploadManagerService, so one
            // service's work finishes before the next intent runs; a thread that has already ended
            // isn't listed.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                if (thread.getClass().getName().startsWith(UploadManagerService.class.getName() + "$"))
                    thread.join();
        }
        // Runs whatever has been posted to the main looper by then.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The new-version broadcasts that the library sent.
     */
    public static List<Intent> newVersionBroadcasts(Application app)
    {
        List<Intent> broadcasts = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (UploadManagerService.BROADCAST_INTENT_VALUE.equals(intent.getAction()))
                broadcasts.add(intent);
        return broadcasts;
    }
}
