/*
 * Runs the whole app under Robolectric as a long-lived server rather than checking anything. It
 * points external storage at the chosen folder, installs the media provider, fakes a Wi-Fi
 * connection on loopback, creates the socket service and registers its binder, then sets up the
 * activity and answers its storage permission request. After printing the activity's status texts
 * it keeps draining the main looper, destroying the service once something stops it, until the
 * time is up.
 */
package wireless.taha.com.wirelessfile;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.File;
import java.net.InetAddress;

import mediastore.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start, not a test: the app as the phone runs it, serving http://127.0.0.1:2402/ until
 * -Dseconds (600) are up, with -Dstorage as the phone's storage. The README gives the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void serve() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (System.getProperty("storage") != null)
            ShadowEnvironment.setExternalStorageDirectory(new File(System.getProperty("storage")).getAbsoluteFile().toPath());
        // The provider scans external storage in onCreate, so this must come after the storage
        // folder is set or it indexes the default one.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID("WiSync");
        shadowOf(connection).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(connection);

        ServiceController<TaSocketService> service = Robolectric.buildService(TaSocketService.class).create();
        // Any bindService to this component then gets the already created service's binder, so it
        // has to be registered before the activity is set up.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TaSocketService.class), service.get().onBind(null));
        ActivityController<MyActivity> activity = Robolectric.buildActivity(MyActivity.class).setup();
        if (shadowOf(activity.get()).getLastRequestedPermission() != null) {
            // The system's dialog pauses the activity; the user taps Allow; the result comes before onResume.
            activity.pause();
            shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            activity.get().onRequestPermissionsResult(MyActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
            activity.resume();
        }
        // Runs what the setup posted to the main thread before the texts below are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(MyActivity.status.getText() + "\n" + MyActivity.guidelines.getText() + "\n" + MyActivity.network.getText()
                + "\n" + MyActivity.infoIp.getText() + "\n[" + MyActivity.buttonStatusText.getText() + "]");

        // With -Dseconds=30 the loop runs until 30000 ms from now; without the property, 600000
        // ms.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("seconds", 600);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Under Robolectric stopService only records the stop; the phone would destroy the service.
            if (shadowOf(app).getNextStoppedService() != null)
                service.destroy();
            Thread.sleep(100);
        }
    }
}
