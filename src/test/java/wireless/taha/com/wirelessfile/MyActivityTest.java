package wireless.taha.com.wirelessfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** The main screen: start, states, Wi-Fi switch, storage, locks, menu, back and notification. */
@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {
    /**
     * One array serves both grantPermissions and onRequestPermissionsResult so the two always
     * agree.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private Application app;
    private WifiManager wifi;
    private SharedPreferences preferences;
    private ServiceController<TaSocketService> service;
    private ActivityController<MyActivity> activity;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        connect("127.0.0.1");
        // Wi-Fi's state broadcast is sticky: the system hands it to each receiver that registers.
        app.sendStickyBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Static fields keep their values between tests in one JVM, so both flags go back to false
        // before each start.
        MyActivity.storagePermission = false;
        MyActivity.lockedGuideline = false;
        // create runs onCreate, so the service listens on port 2402 for the length of the test.
        service = Robolectric.buildService(TaSocketService.class).create();
        // Registering the binder makes the activity's bindService connect to this very instance,
        // which lets tests read service.get().storagePermission.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TaSocketService.class), service.get().onBind(null));
    }

    @After
    public void close() {
        // Destroying the service runs onDestroy, which closes its server socket so the next test's
        // service can open port 2402 again.
        activity.destroy();
        service.destroy();
        // The SDK's switches are static, so they go back to unsupported, no registered fingers and
        // status 0 for the next test.
        Spass.sdkSupported = false;
        SpassFingerprint.registeredFingers = 0;
        SpassFingerprint.nextIdentifyStatus = 0;
    }

    private void connect(String address) throws Exception {
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setSSID("home");
        shadowOf(connection).setInetAddress(InetAddress.getByName(address));
        shadowOf(wifi).setConnectionInfo(connection);
    }

    private MyActivity start() {
        // setup runs create, start and resume; idle then runs what they posted, such as the
        // service connection and the delivery of the sticky broadcast.
        activity = Robolectric.buildActivity(MyActivity.class).setup();
        idle();
        return activity.get();
    }

    private static void idle() {
        // Runs every task queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wifiBroadcast() {
        // A plain broadcast, sent after the shadow state changed, so the activity refreshes from
        // the new state before the assertions.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        idle();
    }

    private static int buttonColor() {
        // The status button's background is a GradientDrawable whose default color shows the
        // state, green once storage is granted and grey after a denial, as the tests below check.
        return ((GradientDrawable) MyActivity.buttonStatus.getBackground()).getColor().getDefaultColor();
    }

    private int color(int id) {
        return app.getResources().getColor(id);
    }

    private static String text(android.widget.TextView view) {
        return view.getText().toString();
    }

    @Test
    public void startShowsToolbarAndVersionAndStartsAndBindsTheService() {
        MyActivity screen = start();
        assertEquals("WiSync", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertEquals("WiSync 1.9.7", text(MyActivity.status));
        assertEquals(TaSocketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(MyActivity.mBound);
        assertSame(service.get(), MyActivity.taService);
    }

    @Test
    public void mainScreenStatesFollowWifiBroadcasts() throws Exception {
        start();
        assertFalse(MyActivity.isLocked);
        assertTrue(text(MyActivity.guidelines).startsWith("You are ready to go!"));
        assertTrue(text(MyActivity.network).contains("home"));
        assertEquals("http://127.0.0.1:2402", text(MyActivity.infoIp));

        connect("0.0.0.0");
        wifiBroadcast();
        assertEquals("Requesting IP address ..", text(MyActivity.infoIp));

        // A blank WifiInfo carries no network name, which the screen treats as Wi-Fi on but not
        // joined to a network.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        wifiBroadcast();
        assertEquals("ALMOST", text(MyActivity.buttonStatusText));
        assertEquals("Select Network", text(MyActivity.network));

        // With Wi-Fi off, the switch must follow the state as well as the texts.
        wifi.setWifiEnabled(false);
        wifiBroadcast();
        assertEquals("Not ready", text(MyActivity.buttonStatusText));
        assertEquals("OFFLINE", text(MyActivity.network));
        assertFalse(MyActivity.wifi_switch.isChecked());
    }

    @Test
    public void wifiSwitchTurnsWifiOffAndOn() {
        start();
        // Each click toggles the WifiManager's enabled state, read back right after.
        MyActivity.wifi_switch.performClick();
        assertFalse(wifi.isWifiEnabled());
        MyActivity.wifi_switch.performClick();
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void storageGrantedLetsTheServiceUseStorage() {
        MyActivity screen = start();
        // start asks for storage permission once; its request code and permission are checked
        // here.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(MyActivity.MY_PERMISSIONS_REQUEST_READ_EXTERNAL, request.requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // A later Wi-Fi broadcast must not ask again: the last request stays the same object.
        wifiBroadcast();
        assertSame(request, shadowOf(screen).getLastRequestedPermission());

        // The grant is recorded first so a permission check made while handling the result also
        // sees it granted.
        shadowOf(app).grantPermissions(STORAGE);
        // The result is delivered by hand, as the system would after the user answered.
        screen.onRequestPermissionsResult(5, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(service.get().storagePermission);
        assertEquals(color(R.color.green), buttonColor());
    }

    @Test
    public void storageDeniedShowsTheDenialAndAllowAsksAgain() {
        MyActivity screen = start();
        ShadowActivity.PermissionsRequest first = shadowOf(screen).getLastRequestedPermission();
        // Denied: the service flag stays false and the button becomes a grey ALLOW.
        screen.onRequestPermissionsResult(5, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(service.get().storagePermission);
        assertEquals(app.getString(R.string.ask_permission_storage_denied), text(MyActivity.guidelines));
        assertEquals("ALLOW", text(MyActivity.buttonStatusText));
        assertEquals(color(R.color.grey), buttonColor());
        // The denial text must survive a Wi-Fi broadcast rather than be replaced by a state
        // message.
        wifiBroadcast();
        assertEquals(app.getString(R.string.ask_permission_storage_denied), text(MyActivity.guidelines));

        // Pressing ALLOW issues a new request, a different object from the first.
        MyActivity.buttonStatus.performClick();
        assertNotSame(first, shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void coldStartWithStorageGrantedPassesItToTheService() {
        // Granted before the screen exists, so the activity finds it without a request result and
        // passes it to the service.
        shadowOf(app).grantPermissions(STORAGE);
        start();
        assertTrue(service.get().storagePermission);
        assertEquals("READY", text(MyActivity.buttonStatusText));
    }

    private void enterPassword(String password) {
        // The lock's dialog is the latest one shown; its positive button submits the typed
        // password.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.EditText_Pwd)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void passwordLockOpensOnlyWithTheStoredPassword() {
        // Security type "1" with a stored password locks the screen on start, which hides the
        // address.
        preferences.edit().putString("pref_security_type", "1").putString("PASSWORD_MAIN", "secret").commit();
        start();
        assertEquals("UNLOCK", text(MyActivity.buttonStatusText));
        assertEquals("", text(MyActivity.infoIp));

        enterPassword("guess");
        assertTrue(MyActivity.isLocked);
        assertEquals("Not a valid password :( Please try again.", ShadowToast.getTextOfLatestToast());

        // After a wrong password the button reopens the dialog.
        MyActivity.buttonStatus.performClick();
        idle();
        enterPassword("secret");
        assertFalse(MyActivity.isLocked);
        assertEquals("http://127.0.0.1:2402", text(MyActivity.infoIp));
    }

    @Test
    public void passwordLockWithNoStoredPasswordUnlocks() {
        // Password lock chosen but no PASSWORD_MAIN stored: start leaves the screen unlocked.
        preferences.edit().putString("pref_security_type", "1").commit();
        start();
        assertFalse(MyActivity.isLocked);
    }

    @Test
    public void fingerprintLock() {
        preferences.edit().putString("pref_security_type", "2").commit();
        Spass.sdkSupported = true;
        SpassFingerprint.registeredFingers = 1;
        // nextIdentifyStatus sets what the next identify reports; with 16 the attempt on start
        // fails with the failure toast, and with 100 the next attempt unlocks.
        SpassFingerprint.nextIdentifyStatus = 16;
        start();
        assertTrue(MyActivity.isLocked);
        assertEquals("Authentication failed.", ShadowToast.getTextOfLatestToast());

        SpassFingerprint.nextIdentifyStatus = 100;
        // The button starts a fresh identify.
        MyActivity.buttonStatus.performClick();
        assertFalse(MyActivity.isLocked);
        assertEquals("http://127.0.0.1:2402", text(MyActivity.infoIp));
    }

    @Test
    public void fingerprintLockUnlocksWhenUnsupportedOrNoFingerIsRegistered() {
        preferences.edit().putString("pref_security_type", "2").commit();
        // First case: the SDK is unsupported, as close left it.
        start();
        assertFalse(MyActivity.isLocked);
        // Destroyed here because start replaces activity and close destroys only the last one.
        activity.destroy();

        // Second case: supported, but registeredFingers is still 0.
        Spass.sdkSupported = true;
        start();
        assertFalse(MyActivity.isLocked);
    }

    @Test
    public void menuOpensAboutAndSettingsOnlyWhenUnlocked() {
        preferences.edit().putString("pref_security_type", "1").putString("PASSWORD_MAIN", "secret").commit();
        MyActivity screen = start();
        // About opens even while locked.
        shadowOf(screen).clickMenuItem(R.id.action_about);
        assertEquals(About.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        // Settings is refused while locked: no activity starts and a toast explains why.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals("You must identify yourself to access settings.", ShadowToast.getTextOfLatestToast());

        // The password dialog from start is still the latest, so entering the password unlocks and
        // Settings then opens.
        enterPassword("secret");
        shadowOf(screen).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backKeepLeavesANotificationWhoseStopEndsTheService() {
        MyActivity screen = start();
        // Back asks whether to keep the server running; the positive button keeps it and finishes
        // the screen.
        screen.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The kept server shows a notification, read by the id the activity posts it under, with
        // an open and a stop action.
        Notification notification = shadowOf(notifications).getNotification(2101);
        assertEquals("Open app", notification.actions[0].title);
        assertEquals("Stop", notification.actions[1].title);

        // Running the notification's action service with "stop" stops TaSocketService and removes
        // the notification.
        Robolectric.buildIntentService(TaNotification.NotificationActionService.class, new Intent().setAction("stop")).create().handleIntent();
        assertEquals(TaSocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(2101));
    }

    @Test
    public void backStopStopsTheService() {
        MyActivity screen = start();
        // Here the negative button is pressed instead, which stops the service as the screen
        // finishes.
        screen.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(TaSocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
