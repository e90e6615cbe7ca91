/*
 * Stores attachment files in an "irfiles" directory under the app's files directory, then bundles
 * them with a protobuf issue report into a per-issue directory that is passed to
 * UploadManagerService. The saveFile variants stream content into irfiles as name.timestamp.type,
 * cap each file at a per-type size taken from the Prefs app settings, and prune old or excess
 * files. sendIssueReport writes the log text as one more attachment, moves every pending file into
 * a new directory named by a random UUID, writes the serialized report there and dispatches it.
 * sendMemLoggerReport reaches the same path after adding a stack trace, a stack hash and the
 * MemLog buffer. Saving and reporting both return early when Prefs reports the mode as inactive.
 * Static state shared across calls is the cached device id, the last prune time and a per-thread
 * copy buffer.
 */
package co.touchlab.ir;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;

import co.touchlab.appdebug.proto.Appdebug;
import co.touchlab.ir.process.UploadManagerService;
import co.touchlab.ir.util.IOUtils;
import co.touchlab.ir.util.InternalLog;
import co.touchlab.ir.util.IssueReportUtils;
import co.touchlab.ir.util.PackageUtils;
import co.touchlab.ir.util.Prefs;
import co.touchlab.ir.util.ThrowableUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class IssueReporter
{
    /**
     * Time in milliseconds of the last prune in cleanStaleFiles. Non-forced prunes run only when
     * more than CHECK_STALE_FILES_INTERVAL (10000 ms) has passed since this time.
     */
    private static long lastFileCheck = 0;
    /**
     * Age limit in milliseconds: any irfiles entry last modified more than 90 seconds before a
     * prune is deleted.
     */
    public static final int MAX_FILE_AGE = 90000;
    public static final int CHECK_STALE_FILES_INTERVAL = 10000;

    /**
     * One 2048-byte copy buffer per thread, created lazily by copy and then reused, so threads
     * never share a buffer.
     */
    private static ThreadLocal<byte[]> bufferTL = new ThreadLocal<byte[]>();

    private static String deviceId;

    /**
     * Loads the id from Prefs on the first call and returns the cached value afterwards;
     * synchronized so concurrent first calls do not race on the field.
     */
    private static synchronized String getDeviceId(Context context)
    {
        if (deviceId == null)
            deviceId = Prefs.getDeviceId(context);

        return deviceId;
    }

    public static Prefs.Mode getMode(Context context)
    {
        return Prefs.getMode(context);
    }

    public static Prefs.VersionStatus getVersionStatus(Context context)
    {
        return Prefs.getVersionStatus(context);
    }

    /**
     * Copies until end of stream and returns the byte count. Throws FileTooBigException once more
     * than fileLimit bytes have been read. The output is flushed but not closed; the caller owns
     * both streams.
     */
    private static long copy(
            InputStream input,
            OutputStream output,
            long fileLimit) throws IOException, FileTooBigException
    {
        long bytesCopied = 0;
        byte[] buffer = bufferTL.get();
        int read;

        if (buffer == null)
        {
            buffer = new byte[2048];
            bufferTL.set(buffer);
        }

        // The limit is checked after counting a chunk and before writing it, so a failing copy
        // leaves only the earlier chunks. Example with a limit of 3000: the first read of 2048 is
        // written, the second brings the total to 4096 and throws, and the output holds 2048
        // bytes.
        while ((read = input.read(buffer)) != -1)
        {
            bytesCopied += read;
            if (bytesCopied > fileLimit)
                throw new FileTooBigException();
            output.write(buffer, 0, read);
        }

        output.flush();
        return bytesCopied;
    }

    /**
     * Creates or truncates the file, copies into it and closes the stream even when copy throws;
     * every exception propagates to the caller.
     */
    private static long copy(
    		InputStream input,
    		File file,
    		long fileLimit) throws IOException, FileTooBigException
    {
    	long bytesCopied = 0;
    	FileOutputStream output = new FileOutputStream(file);
    	try
    	{
    		bytesCopied = copy(input, output, fileLimit);

    	}
    	finally
    	{
    		output.close();
    	}
    	return bytesCopied;
    }

    /**
     * Sorting newest first makes runningTotal count newer files before older ones. Because the
     * total only grows, once it passes the limit every older file is deleted as well. Example: a
     * limit of 100 with newest-first sizes 40, 50 and 30 gives totals 40, 90 and 120, so only the
     * oldest file is deleted. The lengths of deleted files still count toward the total. A force
     * prune ignores the interval.
     */
    private static void cleanStaleFiles(Context context, boolean force)
    {
        File filesDir = findIrFilesDir(context);

        long now = System.currentTimeMillis();
        long sinceLastFileCheck = now - lastFileCheck;
        if (sinceLastFileCheck > CHECK_STALE_FILES_INTERVAL || force)
        {
            lastFileCheck = now;
            File[] files = filesDir.listFiles();
            //Sort from newest files to oldest files
            Arrays.sort(files, new Comparator<File>()
            {
                @Override
                public int compare(File f1, File f2)
                {
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });
            long runningTotal = 0;
            long maxFileSizeTotal = Prefs.getAppSettings(context).getTotalFilesSize();
            for (File file : files)
            {
                long fileAge = now - file.lastModified();
                runningTotal += file.length();
                if (fileAge > MAX_FILE_AGE || runningTotal > maxFileSizeTotal)
                {
                    file.delete();
                }
            }
        }
    }

    /**Saves a file to be attached to the next issue report*/
    public static synchronized void saveFile(Context context, InputStream inp, String name, String type, boolean addTimestamp)
    {
        try
        {
            if(!Prefs.isModeActive(context))
                return;

            File filesDir = findIrFilesDir(context);

            long now = System.currentTimeMillis();

            StringBuilder sb = new StringBuilder();
            sb.append(name);
            sb.append(".").append(addTimestamp ? now : 0);
            sb.append(".").append(type);

            long fileTypeMaxSize = Prefs.getAppSettings(context).getFileTypeMaxSize(type);
            File saveFileObj = new File(filesDir, sb.toString());
            try
            {
            	copy(inp, saveFileObj, fileTypeMaxSize);
            }
            catch (FileTooBigException e)
            {
            	MemLog.e("saveFile:FileTooBigException", "Reached max file size for file:"+name+" with a limit of "+fileTypeMaxSize+"bytes.", e);
            	// A file that exceeds its limit is removed rather than kept in truncated form.
            	saveFileObj.delete();
            }
            cleanStaleFiles(context, false);
        } catch (Exception e)
        {
            InternalLog.logExecption(e);
        }
    }

    public static void saveFile(Context context, String content, String name, String type, boolean addTimestamp)
    {
        // String.getBytes() encodes with the platform default charset.
        saveFile(context, new ByteArrayInputStream(content.getBytes()), name, type, addTimestamp);
    }

    /**Saves a file to be attached to the next issue report*/
    public static void saveJson(Context context, String json, String name, boolean addTimestamp)
    {
       saveFile(context, json, name, "json", addTimestamp);
    }

    /**Saves a file to be attached to the next issue report*/
    public static void saveXml(Context context, String xml, String name, boolean addTimestamp)
    {
       saveFile(context, xml, name, "xml", addTimestamp);
    }

    /**Saves a file to be attached to the next issue report*/
    public static void saveTxt(Context context, String txt, String name, boolean addTimestamp)
    {
       saveFile(context, txt, name, "txt", addTimestamp);
    }

    /**Saves a file to be attached to the next issue report*/
    public static boolean saveDatabase(Context context, String dbName, boolean addTimestamp)
    {
		try
		{
			FileInputStream inp = null;
			try
			{
				File databasePath = context.getDatabasePath(dbName);


				inp = new FileInputStream(databasePath);
				IssueReporter.saveFile(context, inp, dbName, "db", addTimestamp);
			}
			finally
			{
				if(inp != null)
					inp.close();
			}
			return true;
		}
		catch(Exception e)
		{
	        InternalLog.logExecption(e);

			return false;
		}
    }

    /**Takes a screenshot with the top-most view hierarchy and saves the image file to be attached to the next issue report*/
    public static void saveScreenshot(Activity activity, String name, boolean png, boolean addTimestamp)
    {
        // android.R.id.content is the view that holds the activity's own layout beneath the window
        // decor.
        View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        saveViewScreenshot(activity, name, png, addTimestamp, view);
    }

    /**Generates the screenshot from a given view and saves the image file to be attached to the next issue report*/
    public static void saveViewScreenshot(Context context, String name, boolean png, boolean addTimestamp, View view)
    {
        // An existing drawing cache is reused and left in place. Otherwise a cache is built just
        // for this capture and destroyed afterwards, so the view's cache state is the same as
        // before the call.
        if (view.isDrawingCacheEnabled())
        {
            Bitmap b = view.getDrawingCache();

            saveBitmap(context, b, name, png, addTimestamp);
        }
        else
        {
            view.buildDrawingCache();
            Bitmap b = view.getDrawingCache();

            saveBitmap(context, b, name, png, addTimestamp);

            view.destroyDrawingCache();
        }
	}

	public static void saveBitmap(Context context, Bitmap bitmap,
			String name, boolean png, boolean addTimestamp)
	{
		try
        {
			// The bitmap is first compressed to a temporary cache file named by the current time
			// in milliseconds, then streamed through saveFile so the per-type size limit and the
			// naming rules apply. JPEG output uses quality 90. The temporary file is deleted
			// afterwards.
			File imageFile = new File(context.getCacheDir(), System.currentTimeMillis() + (png? ".png": ".jpg"));
            FileOutputStream imgOut = new FileOutputStream(imageFile);

            try
            {
                if (png)
                {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, imgOut);
                }
                else
                {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, imgOut);
                }
            }
            finally
            {
                imgOut.close();
            }

            FileInputStream imageInpt = new FileInputStream(imageFile);

            saveFile(context, imageInpt, name, png? "png": "jpg", addTimestamp);

            imageInpt.close();
            imageFile.delete();
        } catch (Exception e)
        {
            InternalLog.logExecption(e);
        }
	}

    private static File findIrFilesDir(Context context)
    {
        // Creates the directory on first use; the result of mkdirs is not checked.
        File filesDir = new File(context.getFilesDir(), "irfiles");
        if (!filesDir.exists())
            filesDir.mkdirs();
        return filesDir;
    }

    /**
     * A null array, as from a varargs call given null, becomes an empty list; otherwise the
     * elements are copied in order.
     */
    private static ArrayList<IssueParam> buildParamList(IssueParam[] params)
    {
        if (params == null)
            return new ArrayList<IssueParam>(0);

        ArrayList<IssueParam> paramsList = new ArrayList<IssueParam>(params.length);
        for (IssueParam param : params)
        {
            paramsList.add(param);
        }

        return paramsList;
    }

    public static synchronized void checkStatus(Context context, IssueParam... params)
    {
        checkStatus(context, buildParamList(params));
    }

    public static synchronized void checkStatus(Context context, List<IssueParam> params)
    {
        UploadManagerService.callMeCheck(context, params);
    }

    public static synchronized void sendMemLoggerReport(Context context, String message, Throwable throwable, IssueParam... params)
    {
        sendMemLoggerReport(context, message, throwable, buildParamList(params));
    }

    /**
     * Returns without reporting if package info cannot be loaded. The throwable is printed to a
     * string for the stack trace and hashed by ThrowableUtils, and the MemLog buffer is captured
     * as text at the moment of the call.
     */
    public static synchronized void sendMemLoggerReport(Context context, String message, Throwable throwable, List<IssueParam> params)
    {
        String packageName = context.getPackageName();
        PackageInfo packageInfo = PackageUtils.loadPackageInfo(context);

        if(packageInfo == null)
        {
            return;
        }

        String stackTrace = null;
        String stackHash = null;
        if(throwable != null)
        {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            pw.close();
            stackTrace = sw.toString();

            stackHash = ThrowableUtils.hashThrowable(throwable);
        }

        sendIssueReport(context, packageName, packageInfo.versionCode, message, stackTrace, stackHash, MemLog.getInstance().toString(), params);
    }

    public static synchronized void sendIssueReport(Context context, String packageName, Integer version, String description, String stackTrace, String stackHash, String logTrace, List<IssueParam> params)
    {
        try
        {
            // The forced prune runs before the mode check, so stale files are removed even when
            // reporting is inactive. It also sets lastFileCheck to now, so the saveFile call for
            // the log below does not prune again.
            cleanStaleFiles(context, true);
            if(!Prefs.isModeActive(context))
            {
                return;
            }

            UUID issueId = UUID.randomUUID();
            Appdebug.IssueReportTO.Builder builder = Appdebug.IssueReportTO.newBuilder();
            builder.setReportId(issueId.toString())
                    .setPackageName(packageName)
                    .setVersion(version);

            // The optional string fields are set only when non-null, because the generated builder
            // setters are never passed null here.
            if(description != null)
                builder.setDescription(description);
            if(stackTrace != null)
                builder.setStackTrace(stackTrace);
            if(stackHash != null)
                builder.setStackHash(stackHash);

            // The log must be saved before the move below so that it is moved into this report's
            // directory and not left in irfiles for the next one.
            if(logTrace != null)
                saveFile(context, new ByteArrayInputStream(logTrace.getBytes()), "log", "log", true);

            builder.setLanguage(Locale.getDefault().getDisplayLanguage())
                    .setTimeZone(TimeZone.getDefault().getDisplayName())
                    .setBuildProduct(Build.PRODUCT)
                    .setBuildManu(Build.MANUFACTURER)
                    .setBuildVersion(Build.VERSION.RELEASE)
                    .setBuildSdk(Build.VERSION.SDK_INT)
                    .setDeviceId(getDeviceId(context));

            // Each param becomes a name/value message, added in list order.
            if (params != null)
                for (IssueParam param : params)
                {
                    builder.addIssueParams(Appdebug.IssueParam.newBuilder().setName(param.getName()).setValue(param.getValue()).build());
                }

            //Build up the data file
            File issueReportDir = IssueReportUtils.createIssueDirectory(context, issueId.toString());
            File irDataFile = IssueReportUtils.createIssueReportDataFile(issueReportDir);

            Appdebug.IssueReportTO irto = builder.build();

            //Move ir files to the issue report directory
            File irFilesDir = IssueReporter.findIrFilesDir(context);
            // Every file pending in irfiles moves into the issue directory, which empties irfiles
            // for the next report. The result of renameTo is not checked.
            File[] moveAllFiles = irFilesDir.listFiles();
            for (File file : moveAllFiles)
            {
                file.renameTo(new File(issueReportDir, file.getName()));
            }

            byte[] reportByteArray = irto.toByteArray();
            // The report bytes are written after the attachments have moved, and dispatch comes
            // only after that.
            IOUtils.copy(reportByteArray, irDataFile);


            //Dispatch for upload
            UploadManagerService.callMe(context, issueReportDir);

        } catch (Exception e)
        {
            InternalLog.logExecption(e);
        }
    }

	/**
	 * Thrown by copy when the byte limit is exceeded and caught in saveFile, which deletes the
	 * partial file.
	 */
	private static class FileTooBigException extends Exception
	{
	}
}
