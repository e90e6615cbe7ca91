/*
 * Runs UploadManagerService against a ReportServerStandIn and checks which requests reached it and
 * what stayed on disk. setUp resets the library and loads the known packages into known. A test
 * may edit known before running work, because the server reads that same Properties object on each
 * request. Work is queued through IssueReporter or callMe and run by
 * TestSupport.runStartedServices; server.received then lists the requests in arrival order.
 */
package co.touchlab.ir;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import co.touchlab.ir.process.UploadManagerService;
import co.touchlab.ir.stubs.ReportServerStandIn;
import co.touchlab.ir.util.IssueReportUtils;
import co.touchlab.ir.util.PackageUtils;
import co.touchlab.ir.util.Prefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadManagerServiceTest
{
    @Rule
    public TemporaryFolder uploads = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Properties known = new Properties();
    private ReportServerStandIn server;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.freshLibrary(app);
        known.load(new FileInputStream("stubs/reportserver.properties"));
        // The server listens on the port of the library's configured URL, so the service's
        // requests reach it.
        int port = URI.create(Prefs.getAppSettings(app).getServerUrl()).getPort();
        server = new ReportServerStandIn(port, uploads.getRoot(), known);
    }

    @After
    public void tearDown()
    {
        server.stop();
    }

    @Test
    public void uploadsAnAcceptedReportAsAZipAndDeletesIt() throws Exception
    {
        IssueReporter.saveTxt(app, "note", "note", false);
        IssueReporter.sendMemLoggerReport(app, "Report", null);
        String name = IssueReportUtils.findAllIssueReports(app)[0].getName();

        TestSupport.runStartedServices(app);

        assertEquals(2, server.received.size());
        // The service asks checkReportOk first and, after an accepted answer, uploads the
        // directory as a zip named after it.
        assertTrue(server.received.get(0), server.received.get(0).matches("checkReportOk .+ of co.touchlab.ir"));
        assertTrue(server.received.get(1), server.received.get(1).matches("irupload " + name + " \\[ir, log\\.\\d+\\.log, note\\.0\\.txt\\]"));
        // An accepted upload deletes the report directory.
        assertEquals(0, IssueReportUtils.findAllIssueReports(app).length);
    }

    @Test
    public void zipsAReportWithoutItsSubdirectories() throws Exception
    {
        IssueReporter.sendMemLoggerReport(app, "Report", null);
        File report = IssueReportUtils.findAllIssueReports(app)[0];
        new File(report, "extra").mkdir();

        TestSupport.runStartedServices(app);

        // The extra subdirectory is not among the zip's entries; only the directory's files are
        // zipped.
        assertTrue(server.received.toString(), server.received.get(1).matches("irupload " + report.getName() + " \\[ir, log\\.\\d+\\.log\\]"));
        assertEquals(0, IssueReportUtils.findAllIssueReports(app).length);
    }

    @Test
    public void retriesAnUploadTheServerDidNotKeepAndKeepsTheZip() throws Exception
    {
        IssueReporter.sendMemLoggerReport(app, "Report", null);
        String name = IssueReportUtils.findAllIssueReports(app)[0].getName();
        // With the upload folder gone, the server can't store the zip, so it answers 500 to each
        // upload and records it as not kept.
        uploads.getRoot().delete();

        TestSupport.runStartedServices(app);

        // subList skips the checkReportOk line; the six identical lines are six upload attempts of
        // the same report.
        assertEquals(Collections.nCopies(6, "irupload " + name + " not kept"), server.received.subList(1, server.received.size()));
        // The zip made for the upload stays behind in place of the directory.
        assertEquals(name + ".zip", IssueReportUtils.findAllIssueReports(app)[0].getName());
    }

    @Test
    public void deletesARejectedReportUnsent() throws Exception
    {
        // With no package known, checkReportOk answers success false, so the service deletes the
        // report without uploading and only one request arrives.
        known.clear();
        IssueReporter.sendMemLoggerReport(app, "Report", null);

        TestSupport.runStartedServices(app);

        assertEquals(1, server.received.size());
        assertEquals(0, IssueReportUtils.findAllIssueReports(app).length);
    }

    @Test
    public void offlineKeepsTheFiveOldestReportsInPlace() throws Exception
    {
        // With no active network, the service is offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        File report = null;
        for (int i = 0; i < 7; i++)
        {
            report = IssueReportUtils.createIssueDirectory(app, "r" + i);
            // Times 1,000,000 ms apart make r0 the oldest and r6 the newest.
            report.setLastModified(1000000L * (i + 1));
        }
        UploadManagerService.callMe(app, report);

        TestSupport.runStartedServices(app);

        File[] left = IssueReportUtils.findAllIssueReports(app);
        Arrays.sort(left);
        // The two newest reports, r5 and r6, are deleted and the five oldest remain; Arrays.sort
        // orders them by path.
        assertEquals("[issue_r0, issue_r1, issue_r2, issue_r3, issue_r4]", Arrays.toString(Arrays.stream(left).map(File::getName).toArray()));
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void checkStatusStoresTheServersAnswerAndAnnouncesANewBuild() throws Exception
    {
        known.setProperty("co.touchlab.ir.versionstatus", "Production");
        IssueReporter.checkStatus(app, new IssueParam("user", "42"));

        TestSupport.runStartedServices(app);

        int version = PackageUtils.loadPackageInfo(app).versionCode;
        // The status request carries the package, version code, device id, SDK level and each
        // issue param as name=value.
        assertTrue(server.received.get(0), server.received.get(0).matches("checkAppStatus of co.touchlab.ir version " + version + " device .+ sdk 35 user=42"));
        assertEquals(Prefs.Mode.Active, IssueReporter.getMode(app));
        assertEquals(Prefs.VersionStatus.Production, IssueReporter.getVersionStatus(app));
        // The status is also stored under KEY_VERSION_STATUS followed by the version code.
        assertEquals("Production", app.getSharedPreferences(Prefs.TT_CLIENT_PROPS, 0).getString(Prefs.KEY_VERSION_STATUS + version, null));
        assertEquals(1, TestSupport.newVersionBroadcasts(app).size());
        // The server returns a download id only when its newest version exceeds the app's, and the
        // broadcast carries that id.
        assertEquals("co.touchlab.ir-2.apk", TestSupport.newVersionBroadcasts(app).get(0).getStringExtra(UploadManagerService.DOWNLOAD_LINK_KEY));
    }

    @Test
    public void aModeOtherThanActiveFromTheServerDisablesMemLog() throws Exception
    {
        known.setProperty("co.touchlab.ir.mode", "Hold");
        // Newest version 0 never exceeds a non-negative version code, so no download id comes back
        // and nothing is broadcast.
        known.setProperty("co.touchlab.ir.newestversion", "0");
        IssueReporter.checkStatus(app);

        TestSupport.runStartedServices(app);
        MemLog.i("Tag", "after the check");

        assertEquals(Prefs.Mode.Hold, IssueReporter.getMode(app));
        // Mode Hold from the server disabled MemLog, so the later entry is not kept.
        assertEquals("", MemLog.getInstance().toString());
        assertTrue(TestSupport.newVersionBroadcasts(app).isEmpty());
    }

    @Test
    public void noStatusIsAskedWithTheModeNone() throws Exception
    {
        Prefs.setModeValue(app, Prefs.Mode.None.name());
        IssueReporter.checkStatus(app);

        TestSupport.runStartedServices(app);

        // With mode None, checkStatus sends nothing.
        assertTrue(server.received.isEmpty());
    }

    @Test
    public void onBindHandsOutTheService()
    {
        UploadManagerService service = Robolectric.buildService(UploadManagerService.class).create().get();
        assertSame(service, ((UploadManagerService.LocalBinder) service.onBind(new Intent())).getService());
    }
}
