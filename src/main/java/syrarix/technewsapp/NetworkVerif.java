/*
 * Reports connectivity from the system ConnectivityManager in two ways: whether any Wi-Fi or
 * mobile network is connected, and which kind the active network is. The kind is one of three int
 * codes, which getConnectivityStatusString turns into a message.
 */
package syrarix.technewsapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkVerif {
    public static int TYPE_WIFI = 1;
    public static int TYPE_MOBILE = 2;
    public static int TYPE_NOT_CONNECTED = 0;


    /**
     * Scans every network the manager reports, not only the active one, and matches type names
     * case-insensitively. Returns true if any connected network is named WIFI or MOBILE, and false
     * when the manager is null.
     */
    public static boolean haveNetworkConnection(Context context) {
        boolean haveConnectedWifi = false;
        boolean haveConnectedMobile = false;

        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {

            NetworkInfo[] netInfo = cm.getAllNetworkInfo();
            for (NetworkInfo ni : netInfo) {
                if (ni.getTypeName().equalsIgnoreCase("WIFI"))
                {
                    if (ni.isConnected())
                        haveConnectedWifi = true;
                }
                if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (ni.isConnected())
                        haveConnectedMobile = true;
            }
        }
        return haveConnectedWifi || haveConnectedMobile;
    }

    /**
     * Only the active network counts, so an active network of another type, such as Ethernet, or
     * no active network at all, yields TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (null != activeNetwork) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return TYPE_WIFI;

                if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return TYPE_MOBILE;
            }
        }
        return TYPE_NOT_CONNECTED;
    }

    /**
     * Maps the code to a message by comparing it with the three constants in turn.
     */
    public static String getConnectivityStatusString(Context context) {
        int conn = getConnectivityStatus(context);
        String status = null;
        if (conn == TYPE_WIFI)
            status = "Wifi enabled";
        else if (conn == TYPE_MOBILE)
            status = "Mobile data enabled";
        else if (conn == TYPE_NOT_CONNECTED)
            status = "Not connected to Internet";

        return status;
    }
}
