/*
 * Reports whether the device has an active network that is connected; with no active network at
 * all it answers false.
 */
package wireless.taha.com.wirelessfile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class TaSystemUtilities {
    public static boolean isOnline(Context context){
        NetworkInfo network=((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network!=null && network.isConnected();
    }
}
