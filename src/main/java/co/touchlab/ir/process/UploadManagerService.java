/*
 * Background service that uploads stored issue reports and, when given parameters, asks the server
 * for the app's status. onStartCommand starts at most one status-check thread and at most one
 * upload thread; synchronized start methods guard this, and each thread clears its own slot when
 * it ends. The upload thread keeps the five oldest report entries by modification time and deletes
 * the rest. It checks each directory's "ir" protobuf with the server, then zips and uploads it
 * before stopping the service. The status check posts a protobuf describing the app and device,
 * stores the returned mode and version status, and broadcasts any download id.
 */
package co.touchlab.ir.process;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import co.touchlab.appdebug.proto.Appdebug;
import co.touchlab.ir.IssueParam;
import co.touchlab.ir.MemLog;
import co.touchlab.ir.util.IOUtils;
import co.touchlab.ir.util.InternalLog;
import co.touchlab.ir.util.IssueReportUtils;
import co.touchlab.ir.util.NetUtils;
import co.touchlab.ir.util.PackageUtils;
import co.touchlab.ir.util.Prefs;
import co.touchlab.ir.util.ZipUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadManagerService extends Service {

    public static final String DOWNLOAD_LINK_KEY = "DOWNLOAD_LINK";
    public static final String BROADCAST_INTENT_VALUE = "co.touchlab.ir.NEW_VERSION_AVAILABLE";
    public static final String SERVLET_PATH = "/ir";
    public static final String UPLOAD_PATH = "/irupload";
    public static final String ISSUE_REPORT_DIRECTORY_KEY = "ISSUE_REPORT_DIRECTORY_KEY";
    public static final String CHECK_STATUS_PARAMS_KEY = "CHECK_STATUS_KEY";
    /**
     * Returned from onBind so clients bound in the same process can reach this instance through
     * getService.
     */
    private final IBinder mBinder = new LocalBinder();
    private UploadIssueReportThread uploadThread;
    /**
     * Volatile because the check thread sets it back to null itself, outside the lock that
     * startCheckStatus holds.
     */
    private volatile CheckStatusThread checkStatusThread;

    public UploadManagerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        super.onStartCommand(intent, flags, startId);

        try {

            // The system passes a null intent when it recreates a sticky service; in that case
            // only the upload pass runs.
            String[] paramsArray = null == intent ? null : intent.getStringArrayExtra(CHECK_STATUS_PARAMS_KEY);

            if(null != paramsArray){
                startCheckStatus(paramsArray);
            }

            // Every start command also starts an upload pass, including those sent by callMeCheck,
            // unless a pass is already running.
            startUpload();

        }catch(Exception e){
            InternalLog.logExecption(e);
        }
        // START_STICKY asks the system to recreate the service if it is killed while threads are
        // still working.
        return Service.START_STICKY;
    }


    /**
     * Starts a thread only when none is running, so parameters from a start command that arrives
     * during a check are dropped.
     */
    private synchronized void startCheckStatus(String[] paramsStringArray){

        if(checkStatusThread == null){
            checkStatusThread = new CheckStatusThread(paramsStringArray);
            checkStatusThread.start();
        }
    }



    private synchronized void startUpload(){

        if(uploadThread == null){
            uploadThread = new UploadIssueReportThread();
            uploadThread.start();
        }
    }


    /**
     * Frees the slot so the next start command can launch a fresh upload pass.
     */
    private synchronized void cleanUp(){
        uploadThread = null;
    }

    public class LocalBinder extends Binder {
        public UploadManagerService getService() {
            return UploadManagerService.this;
        }
    }

    private class CheckStatusThread extends Thread{

        private String[] paramsStringArray;

        private CheckStatusThread(String[] paramsStringArray) {

            this.paramsStringArray = paramsStringArray;
        }

        @Override
        public void run() {

            // Defaults to Active so the check still goes ahead when reading the stored mode
            // throws.
            Prefs.Mode mode = Prefs.Mode.Active;

            try {
                mode = Prefs.getMode(UploadManagerService.this);
            }catch(Exception e){
                InternalLog.logExecption(e);
            }

            try {

                if(mode != Prefs.Mode.None){

                    List<IssueParam> params = null;

                    if(paramsStringArray != null && paramsStringArray.length > 0){
                        // The array holds flat name, value pairs: {"a","1","b","2"} becomes params
                        // a=1 and b=2. An odd length reads past the end and the exception is
                        // caught and logged below, so no check is sent.
                        params = new ArrayList<IssueParam>(paramsStringArray.length / 2);

                        int arrayIndex=0;
                        while(arrayIndex < paramsStringArray.length){
                            params.add(new IssueParam(paramsStringArray[arrayIndex++], paramsStringArray[arrayIndex++]));
                        }
                    }

                    // Returns null when the mode is None, when the server sends no download id, or
                    // on any error; only a non-null id is broadcast.
                    String downloadLink = runCheckStatus(UploadManagerService.this, params);

                    if(downloadLink != null){
                        InternalLog.log("New version download: " + downloadLink);

                        Intent intent = new Intent(BROADCAST_INTENT_VALUE);

                        intent.putExtra(DOWNLOAD_LINK_KEY, downloadLink);
                        sendBroadcast(intent);
                    }
                }
            }catch(Exception e){
                InternalLog.logExecption(e);
            }

            // Set to null without the lock; the volatile field makes the change visible to the
            // next startCheckStatus.
            checkStatusThread = null;
        }
    }

    private class UploadIssueReportThread extends Thread {

        @Override
        public void start() {
            InternalLog.log("starting");
            super.start();
        }

        @Override
        public void run() {
            try {
                File[] dirIssueReports = IssueReportUtils.findAllIssueReports(UploadManagerService.this);

                final List<File> allIssueReports = new ArrayList<File>(dirIssueReports.length);

                // Sorts in ascending order of last-modified time, so the oldest entries come
                // first.
                Arrays.sort(dirIssueReports, new Comparator<File>() {
                    public int compare(File file, File file1) {
                        long modified = file.lastModified();
                        long modified1 = file1.lastModified();
                        return modified < modified1 ? -1 : (modified == modified1 ? 0 : 1);
                    }
                });

                for(File report : dirIssueReports){

                    // Keeps the first five entries in that order; with seven entries, the two
                    // newest are deleted without being uploaded.
                    if(allIssueReports.size() < 5){
                        allIssueReports.add(report);
                    }else{
                        removeReport(report);
                    }

                }

                InternalLog.log("Uploading " + allIssueReports.size() + " issue reports");
                for (File issueReportDirectory : allIssueReports) {

                    sendFiles(issueReportDirectory);
                }
            } catch (Exception e) {
                InternalLog.logExecption(e);
            } finally {
                // In finally, so the service stops and the upload slot is freed even when listing
                // or uploading throws.
                stopSelf();
                InternalLog.log("Stopped UploadManagerService");
				cleanUp();
            }
        }

        private void removeReport(File report) {
            // Plain files such as leftover zips are deleted directly; directories are emptied
            // first, because File.delete does not remove a directory that still has files in it.
            if(report.isFile()){
                report.delete();
            }else if(report.isDirectory()){
                cleanReportDirectory(report);
            }
        }

        /**
         * Returns false when the device is offline, after too many failed attempts, or after an
         * exception. Returns true when the report was uploaded, when it was rejected and
         * discarded, or when the file had vanished. A plain file skips the check and zip steps and
         * goes straight to the upload loop.
         */
        private boolean sendFiles(File issueReportDirectory) {
            boolean uploadErrors = false;

            if (!NetUtils.isOnline(UploadManagerService.this)) {
                return false;
            }

            try {

                if(issueReportDirectory.isDirectory()){
                    //Check to see if file is 'ok' to upload

                    boolean uploadOk = true;
                    // A directory may be uploaded only if it holds an "ir" file that parses as an
                    // IssueReportTO and the server's checkReportOk call reports success.
                    File irFile = new File(issueReportDirectory, "ir");

                    if (!irFile.exists()) {
                        uploadOk = false;
                    } else {

                        Appdebug.IssueReportTO issueReportTO = null;

                        try {
                            FileInputStream irStream = new FileInputStream(irFile);
                            try {
                                issueReportTO = Appdebug.IssueReportTO.parseFrom(irStream);
                            } finally {
                                irStream.close();
                            }

                            if (issueReportTO == null) {
                                uploadOk = false;
                            }

                        } catch (IOException e) {
                            InternalLog.logExecption(e);
                            uploadOk = false;
                        }


                        if (uploadOk) {
                            // The parsed report goes back to the server as bytes. An HTTP error
                            // throws IOException, which the outer catch handles, leaving the
                            // directory in place for a later pass.
                            InputStream resultStream = callServerWithPayload(UploadManagerService.this, "checkReportOk", issueReportTO.toByteArray());
                            Appdebug.IssueReportResponseTO checkReturnTO = Appdebug.IssueReportResponseTO.parseFrom(resultStream);
                            uploadOk = checkReturnTO.getSuccess();
                        }
                    }

                    if(!uploadOk){
                        InternalLog.log("Upload not OK.  Dumping directory.");
                        // A rejected or unreadable report is deleted and counted as handled, so
                        // later passes do not retry it.
                        cleanReportDirectory(issueReportDirectory);
                        return true;
                    }

                    // The zip sits next to the directory and takes its name plus ".zip";
                    // uploadFile later strips that suffix to recover the report name.
                    File zipFile = new File(issueReportDirectory.getParent(), issueReportDirectory.getName() + ".zip");

                    ZipUtils.createZipFileFromDirectory(issueReportDirectory, zipFile);

                    // From here on the zip stands in for the report, so a pass interrupted after
                    // this point finds a plain file next time.
                    cleanReportDirectory(issueReportDirectory);

                    issueReportDirectory = zipFile;
                }

                int failCount = 0;
                //Retry the upload until it succeeds or fails too often
                boolean uploaded = false;
                // Each failed attempt waits 3 seconds and raises failCount by one; on the sixth
                // failure (count 6 > 5) the loop gives up and the zip stays on disk for a later
                // pass.
                while (!uploaded) {
                    //Exists? bail
                    if (!issueReportDirectory.exists()) {
                        InternalLog.log("File DOESN'T exist!!!!");
                        uploaded = true;
                        continue;
                    }

                    InternalLog.log("Uploading Data File: " + issueReportDirectory.getName() + "/" + issueReportDirectory.getName());

                    // Going offline during retries returns at once and leaves the zip for a later
                    // pass.
                    if (!NetUtils.isOnline(UploadManagerService.this)) {
                        return false;
                    }

                    boolean success = uploadFile(issueReportDirectory);
                    if (success) {
                        // The zip is deleted only after a successful upload, so a failed report is
                        // kept for a later pass.
                        issueReportDirectory.delete();
                        if (failCount > 0) {
                            failCount--;
                        }

                        uploaded = true;
                    } else {
                        Thread.sleep(3000);
                        failCount++;
                    }

                    if (failCount > 5) {
                        InternalLog.log("Too many errors");
                        uploadErrors = true;
                        break;
                    }
                }

            } catch (Exception e) {
                uploadErrors = true;
                InternalLog.log("failed writing zip file", e);
            }

            return !uploadErrors;
        }

        private void cleanReportDirectory(File issueReportDirectory) {
            File[] allFiles = issueReportDirectory.listFiles();

            for(File oldReportFile : allFiles){
                oldReportFile.delete();
            }

            issueReportDirectory.delete();
        }

        public boolean uploadFile(File file) {
            // Strips the ".zip" suffix: "abc.zip" gives report name "abc", which becomes the last
            // segment of the upload URL.
            String reportName = file.getName().substring(0, file.getName().length() - ".zip".length());

            try {
                // Only an IOException counts as a failed attempt to retry. Any other exception
                // escapes to the catch in sendFiles and ends attempts for that report.
                uploadReportToServer(UploadManagerService.this, reportName, IOUtils.loadIntoByteArray(file));
            } catch (IOException e) {
                InternalLog.logExecption(e);
                return false;
            }

            return true;
        }

}

    public static void uploadReportToServer(Context context, String reportName, byte[] data) throws IOException {

        StringBuilder sb = new StringBuilder();
        // Builds the URL as server URL, then "/irupload/", then the report name; report "abc"
        // posts to <server>/irupload/abc.
        sb.append(Prefs.getAppSettings(context).getServerUrl()).append(UploadManagerService.UPLOAD_PATH);
        sb.append("/").append(reportName);

        String postUrl = sb.toString();

        postBytesToServer(data, postUrl);
    }

    public static InputStream callServerWithPayload(Context context, String methodName, byte[] data, String... params) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append(Prefs.getAppSettings(context).getServerUrl()).append(UploadManagerService.SERVLET_PATH);
        sb.append("/").append(methodName);

        // Each extra parameter becomes one URL-encoded path segment after the method name; with no
        // parameters, checkAppStatus posts to <server>/ir/checkAppStatus.
        for(String param: params){
            sb.append("/").append(URLEncoder.encode(param));
        }

        String postUrl = sb.toString();

        return postBytesToServer(data, postUrl);
    }

    private static InputStream postBytesToServer(byte[] data, String postUrl) throws IOException {
        HttpPost method = new HttpPost(postUrl);

        try{
            // When there is no data, a fixed text body is sent, so the POST always carries an
            // entity.
            if(data != null){
                method.setEntity(new ByteArrayEntity(data));
            }else{
                method.setEntity(new StringEntity("Hello"));
            }
        }catch(UnsupportedEncodingException e){
            throw new RuntimeException(e);
        }

        DefaultHttpClient httpClient = new DefaultHttpClient();

        try {
            HttpResponse httpResponse = httpClient.execute(method);
            // Any status of 300 or above, redirects included, fails the call with an IOException
            // carrying the status line.
            if (httpResponse.getStatusLine().getStatusCode() >= 300)
                throw new IOException("Server answered " + httpResponse.getStatusLine());
            // Returns the response body, read whole before the client shuts down. The caller
            // parses it as protobuf.
            return new ByteArrayInputStream(EntityUtils.toByteArray(httpResponse.getEntity()));
        } finally {
            // A new client is created and shut down for each request, so connections are never
            // reused between calls.
            httpClient.getConnectionManager().shutdown();
        }
    }


    private String runCheckStatus(Context context, List<IssueParam> params) {
        try {

            // Reads the mode again here, so a check queued before the mode became None sends
            // nothing.
            Prefs.Mode mode = Prefs.getMode(context);

            if(mode == Prefs.Mode.None)
                return null;

            Appdebug.AppStatusCheckTO.Builder builder = Appdebug.AppStatusCheckTO.newBuilder();

            String packageName = context.getPackageName();

            PackageInfo packageInfo = PackageUtils.loadPackageInfo(context);

            // The request describes the app and device: package name, versionCode, display
            // language, time-zone name, build fields, device id and any caller parameters.
            builder.setPackageName(packageName).setVersion(packageInfo.versionCode);

            String language = Locale.getDefault().getDisplayLanguage();

            builder.setLanguage(language);

            builder.setTimeZone(TimeZone.getDefault().getDisplayName());

			builder.setBuildProduct(Build.PRODUCT);
			builder.setBuildManu(Build.MANUFACTURER);
			builder.setBuildVersion(Build.VERSION.RELEASE);
			builder.setBuildSdk(Build.VERSION.SDK_INT);

            builder.setDeviceId(Prefs.getDeviceId(context));

            if(params != null){
                for(IssueParam param : params){

                    builder.addIssueParams(Appdebug.IssueParam.newBuilder()
                            .setName(param.getName())
                            .setValue(param.getValue())
                            .build());
                }
            }

			InputStream resultStream = callServerWithPayload(context, "checkAppStatus", builder.build().toByteArray());

			Appdebug.AppStatusCheckReturnTO checkReturnTO = Appdebug.AppStatusCheckReturnTO.parseFrom(resultStream);

            if(checkReturnTO.hasMode()){
                // Stores the mode by its enum name; if the new mode is not active, in-memory
                // logging is switched off at once rather than on the next start.
                Prefs.setModeValue(context, checkReturnTO.getMode().name());

                if(!Prefs.isModeActive(context)){
                    MemLog.disableLog();
                }
            }
            // Version status is stored only when the server sends one, so an absent field leaves
            // the previous value untouched.
            if(checkReturnTO.hasVersionStatus()){
                Prefs.setVersionStatusValue(context, checkReturnTO.getVersionStatus().name());
            }

            // Only a present apkDownloadId yields a non-null result, which the check thread then
            // broadcasts under DOWNLOAD_LINK_KEY.
            if(!checkReturnTO.hasApkDownloadId())
                return null;

            return checkReturnTO.getApkDownloadId();
		} catch (Exception e) {
			InternalLog.logExecption(e);
            return null;
        }
    }

    /**
     * Starting the service runs an upload pass over every report that
     * IssueReportUtils.findAllIssueReports finds, unless a pass is already running.
     */
    public static void callMe(Context context, File issueReportDir) {
        Intent intent = new Intent(context, UploadManagerService.class);

        intent.putExtra(ISSUE_REPORT_DIRECTORY_KEY, issueReportDir.getAbsolutePath());

        context.startService(intent);
    }


    public static void callMeCheck(Context context, List<IssueParam> params){

        // Flattens the params into name, value pairs so they fit a string-array extra; two params
        // give an array of four, which CheckStatusThread pairs up again.
        String[] paramsArray =  new String[params.size() * 2];

        int index = 0;

        for (IssueParam param : params) {
            paramsArray[index++] = param.getName();
            paramsArray[index++] = param.getValue();
        }

        Intent intent = new Intent(context, UploadManagerService.class);

        intent.putExtra(CHECK_STATUS_PARAMS_KEY, paramsArray);

        // Besides the status check, this start command also starts an upload pass if none is
        // running.
        context.startService(intent);
    }
}
