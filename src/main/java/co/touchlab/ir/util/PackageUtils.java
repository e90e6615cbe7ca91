/*
 * Looks up this app's own PackageInfo with no extra flags. On NameNotFoundException it logs and
 * returns null, so callers get null instead of an exception.
 */
package co.touchlab.ir.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils
{
    public static PackageInfo loadPackageInfo(Context context)
    {
        PackageInfo packageInfo = null;
        try
        {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e)
        {
            InternalLog.logExecption(e);
            InternalLog.log("Failed sending report");
        }
        return packageInfo;
    }
}
