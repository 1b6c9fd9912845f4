/*
 * Builds a JSON string in jsoninfo with the app version, device maker and model, API level with
 * release name (for example "23 (6.0)") and the incremental build.
 */
package wireless.taha.com.wirelessfile;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderInfo  {
    public String jsoninfo="";

    public HeaderInfo(boolean isDrive)
    {
        JSONObject msgobj=new JSONObject();
        try {
            msgobj.put("appversion",BuildConfig.VERSION_NAME);
            msgobj.put("devicename", Build.MANUFACTURER + " (" + Build.MODEL + ")");
            msgobj.put("version",Build.VERSION.SDK_INT + " (" + Build.VERSION.RELEASE + ")");
            msgobj.put("build",Build.VERSION.INCREMENTAL);
            jsoninfo=msgobj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
