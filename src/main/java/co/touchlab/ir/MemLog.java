/*
 * Keeps a process-wide in-memory buffer of recent log entries, reached through static v, d, i, w,
 * e, si and ua methods that all forward to one lazily created instance. Each entry holds a message
 * truncated to 2048 characters, plus a full stack trace when a throwable is given. The buffer is
 * bounded by an entry count (bufferSize, 300 by default) and by an estimated size of two bytes per
 * character that must stay below 307200. toString renders the entries oldest first, one per line;
 * IssueReporter saves that text as a report attachment. After disableLog the count limit is zero,
 * so each new entry is removed right after it is added.
 */
package co.touchlab.ir;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;

import co.touchlab.ir.util.InternalLog;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

public class MemLog
{
    public static final int DEFAULT_BUFFER_SIZE = 300;
    public static final int MAX_BUFFER_SIZE_BYTES = 307200; //offers a max of 300kb of log information.
    /**
     * Entries in insertion order, oldest first; eviction takes from the head.
     */
    LinkedList<MemLogItem> bufferList = new LinkedList<MemLogItem>();
    /**
     * Maximum number of entries; each log call adds one entry and removes at most one for this
     * limit.
     */
    int bufferSize;

    private static MemLog instance;
    private static final int MAX_MSG_LENGTH = 2048;
    private boolean disabled;
    /**
     * Sum of 2 × message length over stored entries. log adds and removeFirstBufferList subtracts
     * the same amount for each entry, which keeps the sum matched to the list.
     */
    private long currentBufferSize = 0;

    private MemLog()
    {
        this(DEFAULT_BUFFER_SIZE);
    }

    public static synchronized MemLog getInstance()
    {
        if (instance == null)
        {
            instance = new MemLog();
        }
        return instance;
    }

    /**
     * Builds a separate buffer; only the singleton from getInstance receives the static logging
     * calls.
     */
    public MemLog(int bufferSize)
    {
        this.bufferSize = bufferSize;
        bufferList = new LinkedList<MemLogItem>();
    }

    public static synchronized void disableLog()
    {
        getInstance().disableLogInternal();
    }

    private synchronized void disableLogInternal()
    {
        disabled = true;
        bufferList = new LinkedList<MemLogItem>();
        bufferSize = 0;
    }

    /**
     * The message is truncated before the trace is appended, so the trace itself is never cut.
     * Example: a 3000-character message plus a 500-character trace stores 2048 + 1 + 500 = 2549
     * characters, estimated at 5098 bytes. Any exception is logged internally, and the method
     * returns this for chaining.
     */
    private synchronized MemLog log(MemLogItem.Verbosity verbosity, String tag, String msg, Throwable throwable)
    {
        try
        {
            StringBuilder sb = new StringBuilder();
            if (msg != null)
            {
                msg = checkStringLength(msg);
                sb.append(msg);
            }
            if (throwable != null)
            {
                if (sb.length() > 0)
                    sb.append("\n");
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                throwable.printStackTrace(pw);
                pw.close();
                sb.append(sw.toString());
            }

            //Calculating the size of the record added
            long toAdd = sb.length() * 2;

            bufferList.add(new MemLogItem(verbosity, tag, sb.toString()));

            //Adding the size of the record added to buffer.
            currentBufferSize += toAdd;

            if(bufferList.size() > bufferSize)
                removeFirstBufferList();

            //Make sure the Buffer size is obeyed!!! It must never exceed the max buffer size!!!!!
            // Evicts oldest entries until the estimate is below the limit. An entry of 153600
            // chars or more (307200 / 2) is evicted itself, leaving the list empty.
            while(currentBufferSize >= MAX_BUFFER_SIZE_BYTES)
            {
                removeFirstBufferList();
            }

        } catch (Exception e)
        {
            InternalLog.logExecption(e);
        }
        return this;
    }

    private void removeFirstBufferList()
    {
        // Throws NoSuchElementException on an empty list, which the catch in log absorbs.
        MemLog.MemLogItem first = bufferList.getFirst();
        currentBufferSize -= first.msg.length() * 2;
        bufferList.removeFirst();
    }

    /**
     * Static shortcuts: each fixes a verbosity and forwards to the singleton. The forms taking
     * only a Throwable pass a null message, so only the trace is stored.
     */
    public static MemLog v(String tag, String msg)
    {
        return getInstance().log(MemLogItem.Verbosity.VERBOSE, tag, msg, null);
    }

    public static MemLog v(String tag, String msg, Throwable throwable)
    {
        return getInstance().log(MemLogItem.Verbosity.VERBOSE, tag, msg, throwable);
    }

    public static MemLog v(String tag, Throwable throwable)
    {
        return getInstance().log(MemLogItem.Verbosity.VERBOSE, tag, null, throwable);
    }

    public static MemLog d(String tag, String msg)
    {
        return getInstance().log(MemLogItem.Verbosity.DEBUG, tag, msg, null);
    }

    public static MemLog d(String tag, String msg, Throwable throwable)
    {
        return getInstance().log(MemLogItem.Verbosity.DEBUG, tag, msg, throwable);
    }

    public static MemLog d(String tag, Throwable throwable)
    {
        return getInstance().log(MemLogItem.Verbosity.DEBUG, tag, null, throwable);
    }

    public static MemLog i(String tag, String msg)
    {
        return getInstance().log(MemLogItem.Verbosity.INFO, tag, msg, null);
    }

    public static MemLog i(String tag, String msg, Throwable throwable)
    {
        return getInstance().log(MemLogItem.Verbosity.INFO, tag, msg, throwable);
    }

    public static MemLog i(String tag, Throwable throwable)
    {
        return getInstance().log(MemLogItem.Verbosity.INFO, tag, null, throwable);
    }

    public static MemLog w(String tag, String msg)
    {
        return getInstance().log(MemLogItem.Verbosity.WARN, tag, msg, null);
    }

    public static MemLog w(String tag, String msg, Throwable throwable)
    {
        return getInstance().log(MemLogItem.Verbosity.WARN, tag, msg, throwable);
    }

    public static MemLog w(String tag, Throwable throwable)
    {
        return getInstance().log(MemLogItem.Verbosity.WARN, tag, null, throwable);
    }

    public static MemLog e(String tag, String msg)
    {
        return getInstance().log(MemLogItem.Verbosity.ERROR, tag, msg, null);
    }

    public static MemLog e(String tag, String msg, Throwable throwable)
    {
        return getInstance().log(MemLogItem.Verbosity.ERROR, tag, msg, throwable);
    }

    public static MemLog e(String tag, Throwable throwable)
    {
        return getInstance().log(MemLogItem.Verbosity.ERROR, tag, null, throwable);
    }

    /**
     * System-information entries take only a message; logStorageUsage uses this form.
     */
    public static MemLog si(String tag, String msg)
    {
        return getInstance().log(MemLogItem.Verbosity.SYSTEM_INFORMATION, tag, msg, null);
    }

    public static MemLog ua(String tag, String msg)
    {
        return getInstance().log(MemLogItem.Verbosity.USER_ACTION, tag, msg, null);
    }

    public static MemLog ua(String tag, String msg, Throwable throwable)
    {
        return getInstance().log(MemLogItem.Verbosity.USER_ACTION, tag, msg, throwable);
    }

    public static MemLog ua(String tag, Throwable throwable)
    {
        return getInstance().log(MemLogItem.Verbosity.USER_ACTION, tag, null, throwable);
    }

    @Override
    public String toString()
    {
        // Rendering errors are logged, and the fixed text "[Log Error]" is returned in place of
        // the buffer.
        try
        {
            StringBuilder sb = new StringBuilder();
            appendList(sb);
            return sb.toString();
        } catch (Exception e)
        {
            //Suppress any possible error on getting the log string.
            InternalLog.logExecption(e);
        }
        return "[Log Error]";
    }

    /**
     * Synchronized on the same instance as log, so another thread cannot change the list during
     * iteration. Entries with a null message are skipped.
     */
    private synchronized void appendList(StringBuilder sb)
    {
        for (MemLogItem next : bufferList)
        {
            if(next.msg == null)
                continue;

            sb.append(next.toString()).append("\n");
        }
    }

    private static class MemLogItem
    {
        public long timeStamp;
        public Verbosity verbosity;
        public String tag;
        public String msg;

        public MemLogItem()
        {
            update(Verbosity.VERBOSE, "", "");
        }

        public MemLogItem(Verbosity verbosity, String tag, String msg)
        {
            update(verbosity, tag, msg);
        }

        /**
         * Sets the timestamp to the current time on every call, so a reused item takes the time of
         * its latest update.
         */
        public MemLogItem update(Verbosity verbosity, String tag, String msg)
        {
            this.timeStamp = System.currentTimeMillis();
            this.verbosity = verbosity;
            this.tag = tag;
            this.msg = msg;
            return this;
        }

        public static enum Verbosity
        {
            VERBOSE("v"), DEBUG("d"), INFO("i"), WARN("w"), ERROR("e"), ASSERT("a"), USER_ACTION("u"), SYSTEM_INFORMATION("s");

            Verbosity(String stringCode)
            {
                this.stringCode = stringCode;
            }

            String stringCode;

            public String getStringCode()
            {
                return stringCode;
            }
        }

        @Override
        public String toString()
        {
            // Example: an ERROR entry with tag T and message m created at 1000 ms renders as
            // "%%1000%%e/<date> T: m". The date uses a 12-hour "hh" field with no AM/PM marker.
            return "%%" + timeStamp + "%%" + verbosity.getStringCode() + "/" + DateFormat.format("yyyy-MM-dd hh:mm:ss", timeStamp).toString() + " " + tag + ": " + msg;
        }
    }

    /**
     * Inputs of 2048 characters or more are cut to their first 2048 characters; shorter strings
     * and null are returned unchanged.
     */
    private String checkStringLength(String in)
    {
        if (in != null && in.length() >= MAX_MSG_LENGTH)
        {
            in = in.substring(0, MAX_MSG_LENGTH);
        }
        return in;
    }

    public static MemLog logStorageUsage(Context context)
    {
        // Adding the current millisecond to the tag gives storage entries logged at different
        // times different tags.
        String tag = "STORAGEINFO:" + System.currentTimeMillis();
        return si(tag, generateStorageString(context));
    }

    /**
     * Writes the internal files directory first, then a newline, then external storage if it
     * exists. Any failure reading external storage is logged, and the rest of the text is kept.
     */
    private static String generateStorageString(Context context)
    {
        StringBuilder sb = new StringBuilder();

        File internalDir = context.getFilesDir();
        writeDirInfo(sb, internalDir);

        sb.append("\n");

        try
        {
            File sdCardDir = Environment.getExternalStorageDirectory();
            if(sdCardDir != null && sdCardDir.exists())
                writeDirInfo(sb, sdCardDir);
        }
        catch (Exception e)
        {
            InternalLog.logExecption(e);
        }

        return sb.toString();
    }

    private static void writeDirInfo(StringBuilder sb, File dir)
    {
        StatFs statFs = new StatFs(dir.getAbsolutePath());
        // The cast to long comes before the multiplication so large volumes do not overflow int.
        // Example: 4096 × 1,000,000 = 4,096,000,000, which exceeds the int maximum of
        // 2,147,483,647.
        long totalRemaining = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();

        sb.append("dir: ").append(dir.getPath()).append(" - ");
        sb.append("space: ").append(totalRemaining);
    }
}
