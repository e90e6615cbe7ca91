/*
 * Reports whether the device has an active network, asking the ConnectivityManager system service,
 * and holds a base service address as a constant.
 */
package co.touchlab.ir.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils
{
    /**
     * Check the device to make sure it has an Internet connection.
     */
    public static boolean isOnline(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as online.
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }

    public static final String BASE_URL = "https://touchtrack.co";
}
