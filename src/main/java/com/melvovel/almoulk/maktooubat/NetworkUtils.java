/*
 * Answers whether the device has a connected active network, using the static context, which must
 * be set before the first call.
 */
package com.melvovel.almoulk.maktooubat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * The application context, set by AudioCacheService when it is created.
     */
    static Context context;

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives false.
        return info != null && info.isConnected();
    }
}
