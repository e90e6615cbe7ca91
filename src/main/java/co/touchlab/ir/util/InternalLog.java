/*
 * Sends library messages to the Android log, all tagged with this class's fully qualified name.
 * log(message) writes at info level, every other method at error level, and the overloads taking
 * an exception add its stack trace.
 */
package co.touchlab.ir.util;

import android.util.Log;

/**
 * Wrapper around android logging.
 */
public class InternalLog
{
    public static void log(String message)
    {
        Log.i(InternalLog.class.getName(), message);
    }

    public static void log(String message, Exception e)
    {
        Log.e(InternalLog.class.getName(), message, e);
    }

    public static void logExecption(String message, Exception e)
    {
        Log.e(InternalLog.class.getName(), message, e);
    }

    public static void logExecption(Exception e)
    {
        // The message is empty, so only the exception's own text and trace appear.
        Log.e(InternalLog.class.getName(), "", e);
    }

    public static void loge(String message)
    {
        Log.e(InternalLog.class.getName(), message);
    }
}
