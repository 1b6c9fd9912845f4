package wireless.taha.com.wirelessfile;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/**
 * Wi-Fi for the main screen. Not connected, the access point reads "<unknown ssid>", and with no
 * address assigned the device address reads "0.0.0.0", as refreshView() expects.
 */
public class TaUtils {
    private WifiManager wifiManager;

    public TaUtils(Context context){
        wifiManager=(WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }
    public int getWifi(){
        return wifiManager.getWifiState();
    }
    public void setWifi(boolean enabled){
        wifiManager.setWifiEnabled(enabled);
    }
    public String getCurrentAccessPoint(){
        return wifiManager.getConnectionInfo().getSSID();
    }
    public String getDeviceAddress(){
        return Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
    }
}
