/*
 * Holds settings for one instance. Built-in defaults are put into a Properties table, then
 * tt_settings.properties from assets is loaded over them, replacing any key it names. If the file
 * can't be opened, the defaults stay. Getters read numeric limits through findWithDefault.
 */
package co.touchlab.ir.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Size limits and the report server address read from tt_settings.properties in assets, layered
 * over built-in defaults.
 */
public class AppSettings
{

    private final String PROPERTY_FILE_NAME = "tt_settings.properties";
    private Properties properties = null;

    /**
     * 2097152 bytes, the total size limit when totalfilesize is unset; SEVENTY_K is 71680, the
     * limit for a file type with no entry.
     */
    public static final int TWO_MEGS = 1024 * 1024 * 2;
    public static final int SEVENTY_K = 1024 * 70;
    public static final String FILETYPE = "filetype.";

    public AppSettings(Context context)
    {
        initProperties(context);
    }

    public long getTotalFilesSize()
    {
        return findWithDefault("totalfilesize", TWO_MEGS);
    }

    public long getFileTypeMaxSize(String fileType)
    {
        return findWithDefault(FILETYPE + fileType, SEVENTY_K);
    }

    public String getServerUrl()
    {
        return properties.getProperty("serverurl");
    }

    /**
     * A missing or blank value yields defaultVal; anything else goes to Long.parseLong, which
     * throws NumberFormatException for text such as "2MB". For example, getFileTypeMaxSize("png")
     * finds the built-in 500000, while "pdf" falls back to 71680.
     */
    private long findWithDefault(String key, long defaultVal)
    {
        String val = (String) properties.get(key);
        if (val == null || val.trim().length() == 0)
        {
            return defaultVal;
        } else
        {
            return Long.parseLong(val);
        }
    }

    private synchronized void initProperties(Context context)
    {
        if (properties == null)
        {
            // Initialize defaults
            properties = new Properties();
            properties.put("filetype.log", "500000");
            properties.put("filetype.png", "500000");
            properties.put("filetype.jpg", "500000");
            properties.put("filetype.db", "500000");
            properties.put("serverurl", "https://issuereports.example");

            try
            {
                loadValues(context);
            } catch (IOException io)
            {
                InternalLog.log("Properties file did not load.  Using defaults");
            }
        }
    }

    private void loadValues(Context context) throws IOException
    {
        InputStream in = null;
        try
        {
            in = context.getAssets().open(PROPERTY_FILE_NAME);
            properties.load(in);
        } finally
        {
            if (in != null)
            {
                in.close();
            }
        }
    }
}
