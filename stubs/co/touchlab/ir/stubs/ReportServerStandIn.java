/*
 * Stand-in for the report server, which can't be had here: a small working replacement on the JDK's
 * HTTP server. It answers checkReportOk and checkAppStatus from what it knows of each package, and
 * keeps each uploaded zip as <name>.zip in its folder, answering 500 when it can't. What it knows comes from its caller or a file
 * such as stubs/reportserver.properties: <package>.mode, <package>.versionstatus,
 * <package>.newestversion and <package>.download.
 */
package co.touchlab.ir.stubs;

import co.touchlab.appdebug.proto.Appdebug;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ReportServerStandIn
{
    /** One line for each request, in the order they came. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    public ReportServerStandIn(int port, final File folder, final Properties known) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ir/checkReportOk", exchange -> {
            Appdebug.IssueReportTO report = Appdebug.IssueReportTO.parseFrom(exchange.getRequestBody());
            received.add("checkReportOk " + report.getReportId() + " of " + report.getPackageName());
            answer(exchange, Appdebug.IssueReportResponseTO.newBuilder()
                    .setSuccess(known.containsKey(report.getPackageName() + ".mode")).build().toByteArray());
        });
        server.createContext("/ir/checkAppStatus", exchange -> {
            Appdebug.AppStatusCheckTO check = Appdebug.AppStatusCheckTO.parseFrom(exchange.getRequestBody());
            StringBuilder line = new StringBuilder("checkAppStatus of " + check.getPackageName() + " version " + check.getVersion()
                    + " device " + check.getDeviceId() + " sdk " + check.getBuildSdk());
            for (Appdebug.IssueParam param : check.getIssueParamsList())
                line.append(" ").append(param.getName()).append("=").append(param.getValue());
            received.add(line.toString());
            String app = check.getPackageName();
            Appdebug.AppStatusCheckReturnTO.Builder status = Appdebug.AppStatusCheckReturnTO.newBuilder();
            if (known.containsKey(app + ".mode"))
            {
                status.setMode(Appdebug.AppStatusCheckReturnTO.Mode.valueOf(known.getProperty(app + ".mode")))
                        .setVersionStatus(Appdebug.AppStatusCheckReturnTO.VersionStatus.valueOf(known.getProperty(app + ".versionstatus")));
                if (Integer.parseInt(known.getProperty(app + ".newestversion")) > check.getVersion())
                    status.setApkDownloadId(known.getProperty(app + ".download"));
            }
            answer(exchange, status.build().toByteArray());
        });
        server.createContext("/irupload/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/irupload/".length());
            File zip = new File(folder, name + ".zip");
            try
            {
                Files.copy(exchange.getRequestBody(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e)
            {
                received.add("irupload " + name + " not kept");
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            TreeSet<String> entries = new TreeSet<String>();
            try (ZipFile zipFile = new ZipFile(zip))
            {
                for (ZipEntry entry : Collections.list(zipFile.entries()))
                    entries.add(entry.getName());
            }
            received.add("irupload " + name + " " + entries);
            answer(exchange, new byte[0]);
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    public void stop()
    {
        server.stop(0);
    }
}
