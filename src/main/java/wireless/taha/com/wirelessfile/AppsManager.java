/*
 * Lists the launchable apps on the device as JSON text for callers that need the app list as a
 * string. The constructor builds one MAIN/LAUNCHER intent and keeps the PackageManager.
 * getInstalledApps and getAppsCount both query activities that match that same intent, so they
 * count the same set of entries. For each match, getInstalledApps stores the label, the package
 * name and a Base64 PNG of the icon made by decodeIcon.
 */
package wireless.taha.com.wirelessfile;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsManager {
    private PackageManager taManager;
    Intent taIntent;
    Context context;
    public AppsManager(Context context){
        this.context=context;
        taIntent= new Intent(Intent.ACTION_MAIN);
        taIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        taManager=context.getPackageManager();
    }

    /**
     * A package with several launcher activities yields one entry per activity, so package names
     * can repeat in the returned array.
     */
    public String getInstalledApps(){
        final List<ResolveInfo> pacman=taManager.queryIntentActivities(taIntent, 0);
        final JSONArray appslist=new JSONArray();
        for(ResolveInfo app:pacman){
            try
            {
                final JSONObject appObject=new JSONObject();
                appObject.put("label",app.loadLabel(taManager));
                appObject.put("package",app.activityInfo.packageName);
                appObject.put("icon", decodeIcon(app.loadIcon(taManager)));
                appslist.put(appObject);
            }
            catch (JSONException e)
            {
                // The object is added only after all three puts succeed, so an entry that fails is
                // logged and left out while the other apps are still returned.
                Log.e("appdev>", "JSON problem :(");
            }
        }
        return appslist.toString();
    }
    /**
     * Runs the query again rather than reusing a list, so the count reflects the apps installed at
     * the time of the call.
     */
    public int getAppsCount(){
        return taManager.queryIntentActivities(taIntent, 0).size();
    }

    /**
     * A BitmapDrawable gives its bitmap; any other drawable, such as an adaptive icon, is drawn
     * into one of its own size. PNG is lossless, so the quality value 100 has no effect.
     * Base64.DEFAULT wraps the output with line breaks.
     */
    public String decodeIcon(final Drawable s){
        Bitmap bitmap;
        if (s instanceof BitmapDrawable)
            bitmap = ((BitmapDrawable)s).getBitmap();
        else {
            bitmap = Bitmap.createBitmap(s.getIntrinsicWidth(), s.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            // Bounds must match the bitmap before draw, because a drawable paints only inside its
            // bounds; without this the icon could come out empty or clipped.
            s.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            s.draw(new Canvas(bitmap));
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return Base64.encodeToString(byteArray,Base64.DEFAULT);
    }
}
