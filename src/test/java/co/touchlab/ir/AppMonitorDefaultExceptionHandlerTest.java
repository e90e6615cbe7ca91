/*
 * Checks that AppMonitorDefaultExceptionHandler turns an uncaught crash into exactly one issue
 * report carrying the callback's params, then hands the throwable to the default handler it
 * replaced. setUp must install the recording handler before a test calls replaceExceptionHandler,
 * because that earlier default is the one crashes are chained to.
 */
package co.touchlab.ir;

import android.app.Application;

import co.touchlab.appdebug.proto.Appdebug;
import co.touchlab.ir.process.AppMonitorDefaultExceptionHandler;
import co.touchlab.ir.util.ExceptionCallBack;
import co.touchlab.ir.util.IssueReportUtils;
import co.touchlab.ir.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class AppMonitorDefaultExceptionHandlerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Throwable> passedOn = new ArrayList<Throwable>();
    /**
     * Records every throwable passed on, so a test can count how often the library's handler
     * chained to it.
     */
    private final Thread.UncaughtExceptionHandler previous = (thread, throwable) -> passedOn.add(throwable);
    private final ExceptionCallBack callBack = context -> Arrays.asList(new IssueParam("screen", "main"));

    @Before
    public void setUp() throws Exception
    {
        TestSupport.freshLibrary(app);
        Thread.setDefaultUncaughtExceptionHandler(previous);
    }

    @After
    public void tearDown()
    {
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void reportsACrashOnceThenPassesItOn() throws Exception
    {
        AppMonitorDefaultExceptionHandler.replaceExceptionHandler(app, callBack);
        // A second install still gives one report and one pass-on below, so a repeated call does
        // not wrap the handler again.
        AppMonitorDefaultExceptionHandler.replaceExceptionHandler(app, callBack);
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("crash");
        });
        crashing.start();
        // join returns only after the thread's uncaught-exception handling has finished, so the
        // report is on disk for the assertions.
        crashing.join();

        assertEquals(1, passedOn.size());
        File[] reports = IssueReportUtils.findAllIssueReports(app);
        assertEquals(1, reports.length);
        Appdebug.IssueReportTO ir = Appdebug.IssueReportTO.parseFrom(new FileInputStream(new File(reports[0], "ir")));
        // The description holds the exception's class name, not its message.
        assertEquals("java.lang.IllegalStateException", ir.getDescription());
        assertEquals("screen", ir.getIssueParams(0).getName());
    }

    @Test
    public void isNotInstalledUnlessTheModeIsActive()
    {
        Prefs.setModeValue(app, Prefs.Mode.Hold.name());

        AppMonitorDefaultExceptionHandler.replaceExceptionHandler(app, callBack);

        // With Hold, the call leaves the earlier handler as the default.
        assertSame(previous, Thread.getDefaultUncaughtExceptionHandler());
    }
}
