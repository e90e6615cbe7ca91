/*
 * Checks how IssueReporter stages files under files/irfiles and turns them into report
 * directories. Staged names take the form name.n.ext. A file is kept only within its type's size
 * limit and only while the mode is Active, yet stale files are swept even when the mode is not
 * Active. sendMemLoggerReport moves everything staged into one directory, together with a log file
 * and the serialized report "ir", and starts UploadManagerService once.
 */
package co.touchlab.ir;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Build;

import co.touchlab.appdebug.proto.Appdebug;
import co.touchlab.ir.process.UploadManagerService;
import co.touchlab.ir.util.IssueReportUtils;
import co.touchlab.ir.util.Prefs;
import co.touchlab.ir.util.ThrowableUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IssueReporterTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception
    {
        TestSupport.freshLibrary(app);
    }

    private static String names(File dir)
    {
        // TreeSet sorts the names, so the result doesn't depend on listing order, e.g.
        // "[note.0.txt, state.17.json]".
        return new TreeSet<String>(Arrays.asList(dir.list())).toString();
    }

    private File irFiles()
    {
        return new File(app.getFilesDir(), "irfiles");
    }

    @Test
    public void stagesFilesWithinTheirTypeLimitWhileActive()
    {
        IssueReporter.saveTxt(app, "short note", "note", false);
        // 101 characters is over the txt limit, so nothing named long is staged.
        IssueReporter.saveTxt(app, "x".repeat(101), "long", false);
        IssueReporter.saveJson(app, "{}", "state", true);
        Prefs.setModeValue(app, Prefs.Mode.Hold.name());
        IssueReporter.saveXml(app, "<held/>", "held", false);

        // The false flag gives n = 0; the true flag gives a number, which the pattern only
        // requires to be digits.
        assertTrue(names(irFiles()), names(irFiles()).matches("\\[note\\.0\\.txt, state\\.\\d+\\.json\\]"));
    }

    @Test
    public void sweepsStaleFilesBeforeTheModeIsChecked() throws Exception
    {
        IssueReporter.saveTxt(app, "fresh", "fresh", false);
        File stale = new File(irFiles(), "stale.0.txt");
        assertTrue(stale.createNewFile());
        // Going 1000 ms past MAX_FILE_AGE makes the file older than the sweep allows.
        stale.setLastModified(System.currentTimeMillis() - IssueReporter.MAX_FILE_AGE - 1000);
        Prefs.setModeValue(app, Prefs.Mode.Hold.name());

        // With the mode at Hold, the call still sweeps the stale file but writes no report.
        IssueReporter.sendIssueReport(app, app.getPackageName(), 1, "Report", null, null, null, null);

        assertEquals("[fresh.0.txt]", names(irFiles()));
        assertEquals(0, IssueReportUtils.findAllIssueReports(app).length);
    }

    @Test
    public void saveDatabaseStagesACopyOfAnExistingDatabase()
    {
        SQLiteDatabase db = app.openOrCreateDatabase("notes.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE notes (text TEXT)");
        db.close();

        assertTrue(IssueReporter.saveDatabase(app, "notes.db", false));
        // A database that doesn't exist gives false and stages nothing.
        assertFalse(IssueReporter.saveDatabase(app, "missing.db", false));

        assertEquals("[notes.db.0.db]", names(irFiles()));
        // Equal lengths show the whole database file was copied.
        assertEquals(app.getDatabasePath("notes.db").length(), new File(irFiles(), "notes.db.0.db").length());
    }

    @Test
    public void stagesScreenshots()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        IssueReporter.saveScreenshot(activity, "screen", true, false);
        IssueReporter.saveBitmap(app, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), "bitmap", false, false);

        // Both images are staged with n = 0, the screenshot as png and the bitmap as jpg.
        assertEquals("[bitmap.0.jpg, screen.0.png]", names(irFiles()));
        assertTrue(new File(irFiles(), "screen.0.png").length() > 0);
    }

    @Test
    public void sendMemLoggerReportMovesTheStagedFilesBesideTheReport() throws Exception
    {
        MemLog.i("Tag", "before the report");
        IssueReporter.saveTxt(app, "note", "note", false);
        Exception problem = new IllegalStateException("boom");

        IssueReporter.sendMemLoggerReport(app, "Report", problem, new IssueParam("user", "42"));

        // The staged note was moved, not copied, so irfiles is empty.
        assertEquals("[]", names(irFiles()));
        File report = IssueReportUtils.findAllIssueReports(app)[0];
        assertTrue(names(report), names(report).matches("\\[ir, log\\.\\d+\\.log, note\\.0\\.txt\\]"));
        // The log file is found by its prefix because its number varies.
        File log = report.listFiles((dir, name) -> name.startsWith("log."))[0];
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Tag: before the report\n"));

        Appdebug.IssueReportTO ir = Appdebug.IssueReportTO.parseFrom(new FileInputStream(new File(report, "ir")));
        // The directory's name is ISSUE_DIR_PREFIX followed by the report id, which ties the two
        // together.
        assertEquals(IssueReportUtils.ISSUE_DIR_PREFIX + ir.getReportId(), report.getName());
        assertEquals(app.getPackageName(), ir.getPackageName());
        assertEquals("Report", ir.getDescription());
        assertTrue(ir.getStackTrace().startsWith("java.lang.IllegalStateException: boom"));
        assertEquals(ThrowableUtils.hashThrowable(problem), ir.getStackHash());
        assertEquals(Build.VERSION.SDK_INT, ir.getBuildSdk());
        assertFalse(ir.getDeviceId().isEmpty());
        assertEquals("user=42", ir.getIssueParams(0).getName() + "=" + ir.getIssueParams(0).getValue());
        // Exactly one start of UploadManagerService is queued, so the next poll finds none.
        assertEquals(UploadManagerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
