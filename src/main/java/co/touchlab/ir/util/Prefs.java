/*
 * Keeps client state in the private SharedPreferences file __TT_CLIENT_PROPS: a device id
 * generated once, plus a Mode and a VersionStatus stored under keys ending in the app's
 * versionCode. Each new app version therefore starts again from the defaults Active and Beta. Mode
 * and status are cached in static fields after the first read, and the setters commit the new
 * value and refresh the cache. getAppSettings lazily builds a single AppSettings shared by the
 * process.
 */
package co.touchlab.ir.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import java.util.UUID;

public class Prefs
{
    public static enum Mode
    {
        None,
        Active,
        Hold
    }
    public static enum VersionStatus
    {
        Internal,
        Alpha,
        Beta,
        PublicBeta,
        Production
    }

    public static final String TT_CLIENT_PROPS = "__TT_CLIENT_PROPS";
    public static final String KEY_MODE = "MODE_";
    public static final String KEY_VERSION_STATUS = "VERSION_STATUS_";
    public static final String KEY_DEVICEID = "DEVICEID";

    private static Mode mode;
    private static VersionStatus versionStatus;
    private static AppSettings appSettings;

    /**
     * Only the first call's context is used; later calls return the same instance whatever context
     * they pass.
     */
    public static synchronized AppSettings getAppSettings(Context context)
    {
        if (appSettings == null)
        {
            appSettings = new AppSettings(context);
        }
        return appSettings;
    }

    private static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(TT_CLIENT_PROPS, Context.MODE_PRIVATE);
    }

    public static String getDeviceId(Context context)
    {
        SharedPreferences prefs = Prefs.getPrefs(context);
        String deviceId = prefs.getString(KEY_DEVICEID, null);

        // The first call creates a random UUID and commits it synchronously, so later calls read
        // the same id.
        if (deviceId == null)
        {
            deviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor e = prefs.edit();
            e.putString(KEY_DEVICEID, deviceId);
            e.commit();
        }

        return deviceId;
    }

    public static boolean isModeActive(Context context)
    {
        return Mode.Active == Prefs.getMode(context);
    }

    public static synchronized Mode getMode(Context context)
    {
        if (mode == null)
        {
            SharedPreferences prefs = Prefs.getPrefs(context);
            // With no stored value the mode is Active; once cached, storage is not read again.
            String m = prefs.getString(makeModeKey(findMyVersion(context)), Mode.Active.name());

            mode = Mode.valueOf(m);
        }
        return mode;
    }

    /**
     * modeValue must be an exact Mode name, e.g. "Hold". It is written before Mode.valueOf checks
     * it.
     */
    public static synchronized void setModeValue(Context context, String modeValue)
    {
        SharedPreferences prefs = Prefs.getPrefs(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(makeModeKey(findMyVersion(context)), modeValue);
        e.commit();
        mode = Mode.valueOf(modeValue);
    }

    public static synchronized VersionStatus getVersionStatus(Context context)
    {
        if (versionStatus == null)
        {
            SharedPreferences prefs = Prefs.getPrefs(context);
            String m = prefs.getString(makeVersionStatusKey(findMyVersion(context)), VersionStatus.Beta.name());

            versionStatus = VersionStatus.valueOf(m);
        }
        return versionStatus;
    }

    public static synchronized void setVersionStatusValue(Context context, String versionStatusValue)
    {
        SharedPreferences prefs = Prefs.getPrefs(context);
        SharedPreferences.Editor e = prefs.edit();
        e.putString(makeVersionStatusKey(findMyVersion(context)), versionStatusValue);
        e.commit();
        // versionStatusValue must be an exact VersionStatus name such as "PublicBeta"; it is
        // committed first, then valueOf throws IllegalArgumentException for any other string.
        versionStatus = VersionStatus.valueOf(versionStatusValue);
    }

    private static int findMyVersion(Context context)
    {
        PackageInfo packageInfo = PackageUtils.loadPackageInfo(context);
        return packageInfo.versionCode;
    }

    private static String makeVersionStatusKey(int myVersion)
    {
        return KEY_VERSION_STATUS + myVersion;
    }

    /**
     * For versionCode 12 the key is "MODE_12"; makeVersionStatusKey gives "VERSION_STATUS_12".
     */
    private static String makeModeKey(int myVersion)
    {
        return KEY_MODE + myVersion;
    }

}
