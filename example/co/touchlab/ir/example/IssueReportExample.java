/*
 * Drives the library's public API end to end in one Robolectric test and prints the results. It
 * starts a ReportServerStandIn, installs the crash handler, logs, stages files, sends a report,
 * crashes a thread and asks for the app's status. It then has TestSupport run the upload service
 * for every intent those calls started. Order matters: files staged before sendMemLoggerReport end
 * up in that report, and nothing reaches the server until runStartedServices runs. The finally
 * block stops the server and clears the default handler even when a step throws.
 */
package co.touchlab.ir.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;

import co.touchlab.ir.IssueParam;
import co.touchlab.ir.IssueReporter;
import co.touchlab.ir.MemLog;
import co.touchlab.ir.TestSupport;
import co.touchlab.ir.UserActionLog;
import co.touchlab.ir.process.AppMonitorDefaultExceptionHandler;
import co.touchlab.ir.process.UploadManagerService;
import co.touchlab.ir.stubs.ReportServerStandIn;
import co.touchlab.ir.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Properties;

/**
 * The library's example: an app's use of its public API under Robolectric, against the report
 * server stand-in of stubs/. Run it with: mvn -q test -Dtest=IssueReportExample
 */
@RunWith(RobolectricTestRunner.class)
public class IssueReportExample
{
    @Test
    public void run() throws Exception
    {
        final Application app = RuntimeEnvironment.getApplication();
        Properties known = new Properties();
        known.load(new FileInputStream("stubs/reportserver.properties"));
        File uploads = new File("target/standin-uploads");
        uploads.mkdirs();
        // The port comes from the library's own settings, so its requests land here; known decides
        // which packages are accepted and what status is returned.
        ReportServerStandIn server = new ReportServerStandIn(URI.create(Prefs.getAppSettings(app).getServerUrl()).getPort(), uploads, known);

        // Android's own handler, which the library's crash handler passes each crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> System.out.println("Android's crash handler got: " + throwable));
        try
        {
            // The app: install the crash handler, log, log user actions and stage files.
            AppMonitorDefaultExceptionHandler.replaceExceptionHandler(app, context -> Arrays.asList(new IssueParam("screen", "main")));
            MemLog.i("Example", "App started");
            MemLog.logStorageUsage(app);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            UserActionLog.activityStarted(activity);
            Button save = new Button(activity);
            save.setOnClickListener(new UserActionLog.OnClickListener("save")
            {
                @Override
                public void onClickLogged(View v)
                {
                    // Runs only when the click below is performed; the listener also logs a CLICK
                    // entry under the label save.
                    IssueReporter.saveTxt(app, "a note", "note", false);
                }
            });
            save.performClick();
            // The true flag names the file with a number in place of 0, as state.<n>.json in
            // IssueReporterTest shows.
            IssueReporter.saveJson(app, "{\"items\": 3}", "state", true);
            // The database must exist on disk first, since saveDatabase copies it and returns
            // false for a missing one.
            SQLiteDatabase db = app.openOrCreateDatabase("notes.db", 0, null);
            db.execSQL("CREATE TABLE notes (text TEXT)");
            db.close();
            IssueReporter.saveDatabase(app, "notes.db", false);
            IssueReporter.saveScreenshot(activity, "screen", true, false);
            IssueReporter.sendMemLoggerReport(app, "Example report", new IllegalStateException("example problem"), new IssueParam("user", "42"));

            // The library's handler runs on this thread: it writes a crash report, then passes the
            // throwable to the printing handler; join waits for both.
            Thread crashing = new Thread(() -> {
                throw new RuntimeException("example crash");
            });
            crashing.start();
            crashing.join();

            IssueReporter.checkStatus(app, new IssueParam("user", "42"));

            // Android's part: it runs the service for each intent that the library started.
            TestSupport.runStartedServices(app);

            System.out.println("The report server stand-in received:");
            for (String request : server.received)
                System.out.println("  " + request);
            // files/ir holds the reports that the upload did not remove, since an accepted upload
            // deletes its report.
            System.out.println("The library stored: mode " + IssueReporter.getMode(app) + ", version status " + IssueReporter.getVersionStatus(app)
                    + ", reports left to upload " + new File(app.getFilesDir(), "ir").list().length);
            for (Intent intent : TestSupport.newVersionBroadcasts(app))
                System.out.println("Broadcast " + intent.getAction() + ": " + intent.getStringExtra(UploadManagerService.DOWNLOAD_LINK_KEY));
        } finally
        {
            server.stop();
            // This keeps the printing lambda from catching uncaught exceptions in later tests of
            // the same JVM.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
