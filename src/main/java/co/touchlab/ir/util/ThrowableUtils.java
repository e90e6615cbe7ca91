/*
 * Builds a fingerprint of a throwable by listing its stack frames, minus those from platform and
 * common library packages, and hashing the text with Hash.md5. Causes are walked recursively, so
 * traces with the same app frames give the same hash.
 */
package co.touchlab.ir.util;

/**
 * Hashes a throwable's stack trace, skipping platform and library classes.
 */
public class ThrowableUtils
{
    public static String hashThrowable(Throwable t)
    {
        String stackString = stackFromThrowable(t);
        return Hash.md5(stackString);
    }

    private static String stackFromThrowable(Throwable t)
    {
        StringBuilder sb = new StringBuilder();
        appendStack(t, sb);

        return sb.toString();
    }

    private static void appendStack(Throwable t, StringBuilder sb)
    {
        StackTraceElement[] stackTrace = t.getStackTrace();
        for (StackTraceElement s : stackTrace)
        {
            String className = s.getClassName();
            if (
                    !className.startsWith("android.")
                            && !className.startsWith("java.")
                            && !className.startsWith("javax.")
                            && !className.startsWith("com.android.")
                            && !className.startsWith("dalvik.")
                            && !className.startsWith("org.apache.")
                            && !className.startsWith("org.json.")
                            && !className.startsWith("org.w3c.")
                            && !className.startsWith("org.xml.")
                            && !className.startsWith("org.xmlpull.")
                    )
            {
                sb.append(className).append(".").append(s.getLineNumber()).append("\n");
            }
        }
        // The check covers the whole builder, so a cause with no kept frames still adds its class
        // name when earlier throwables wrote text.
        if (sb.length() > 0)
        {
            sb.append(t.getClass().getName());
        }
        if (t.getCause() != null)
        {
            appendStack(t.getCause(), sb);
        }
    }

}
