/*
 * Lays out issue reports under the app's files directory: a root folder "ir" holds one entry per
 * report, either a directory or a .zip file, each named with the "issue_" prefix.
 */
package co.touchlab.ir.util;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;

/**
 * Reusable functions for creating and finding issue report files and directories.
 */
public class IssueReportUtils
{
    public static final String ISSUE_DIR_PREFIX = "issue_";

    public static File issueReportDirectory(Context context)
    {
        File filesDir = context.getFilesDir();
        File ir = new File(filesDir, "ir");
        if (!ir.exists())
            ir.mkdirs();
        // Returns null when the folder still doesn't exist after mkdirs, so callers must check.
        return ir.exists() ? ir : null;
    }

    public static File[] findAllIssueReports(Context context)
    {
        File issueDirs = issueReportDirectory(context);
        File[] issueReportFiles = null;
        if (issueDirs != null)
        {
            issueReportFiles = issueDirs.listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    return file.exists() && (file.isDirectory() || file.getName().endsWith(".zip")) && file.getName().startsWith(ISSUE_DIR_PREFIX);
                }
            });
        }
        // Null when the root folder is unavailable; otherwise only entries passing the filter
        // above.
        return issueReportFiles;
    }

    public static File createIssueDirectory(Context context, String issueDirName)
    {
        File rootIssueDir = IssueReportUtils.issueReportDirectory(context);
        File issueDir = new File(rootIssueDir, ISSUE_DIR_PREFIX + issueDirName);

        issueDir.mkdirs();

        return issueDir;
    }


    public static File createIssueReportDataFile(File issueFolder)
    {
        // Only builds the path of the data file "ir" inside a report folder; nothing is created on
        // disk.
        return new File(issueFolder, "ir");
    }
}
