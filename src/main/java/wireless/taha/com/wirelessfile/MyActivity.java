/*
 * Runs the main screen: it starts and binds TaSocketService, keeps the screen behind an optional
 * lock chosen in preferences, and shows Wi-Fi state and the address to open from a computer. Most
 * state is static, so the static refreshView, showListening and askForPermission methods, the
 * password dialog and the listeners can all reach the views, the lock flag and the bound service.
 * Control runs from onCreate to authenticate, which unlocks at once, through a password dialog or
 * through fingerprint, and then to refreshView. refreshView runs again on each Wi-Fi broadcast and
 * asks once for storage permission, and the result reaches the service now or when it connects.
 */
package wireless.taha.com.wirelessfile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import io.fabric.sdk.android.Fabric;

public class MyActivity extends AppCompatActivity {
    static SwitchCompat wifi_switch;
    static CircleButton buttonStatus;
    static TextView infoIp,guidelines, network, status, buttonStatusText;
    /**
     * Set only in onServiceConnected; mBound tells whether it currently refers to a bound service.
     */
    static TaSocketService taService;
    static TaUtils taConnectivity;
    static boolean mBound;
    static Intent socketServiceIntent;
    /**
     * isLocked starts true, so the screen shows UNLOCK until an authentication path clears it;
     * onDestroy sets it back to true for the next instance.
     */
    static boolean servicestate,storagePermission,isLocked=true;
    private BroadcastReceiver taWifiBroadcastReceiver;
    static IntentFilter intentFilter;
    /**
     * Request code shared by askForPermission and onRequestPermissionsResult to recognise the
     * storage request.
     */
    static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL =5;
    /**
     * context is the application context, used for toasts, intents and permission checks;
     * context_this is the activity itself, needed for dialogs, colours and permission requests,
     * and it is cleared in onDestroy.
     */
    static Context context, context_this;
    /**
     * Reset to false in onDestroy, so a newly created activity asks for storage again.
     */
    static Boolean permissionCalled=false;
    /**
     * Status 0 or 100 unlocks and redraws; any other status keeps the lock and shows a toast, and
     * the user can tap the button to run authenticate again.
     */
    private SpassFingerprint.IdentifyListener listener = new SpassFingerprint.IdentifyListener() {
        @Override
        public void onFinished(int eventStatus) {
            if (eventStatus == 0) {
                isLocked=false;
                refreshView();
            }else if(eventStatus==100){
                isLocked=false;
                refreshView();
            } else{
                Toast.makeText(context, "Authentication failed.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onCompleted() {
        }
    };
    private SpassFingerprint.RegisterListener taRegisterListener = new SpassFingerprint.RegisterListener() {
        public void onFinished() {
        }
    };
    static SharedPreferences sharedPreferences;
    /**
     * True after a storage denial; cleared again when the permission is granted.
     */
    static boolean lockedGuideline=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("WiSync");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        context=getApplicationContext();
        context_this=this;
        Fabric.with(this, new Crashlytics());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The screen stays on while this activity is visible, so the shown address stays readable.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
         infoIp=(TextView) findViewById(R.id.infoip);
        guidelines=(TextView) findViewById(R.id.guidelines);
         network=(TextView) findViewById(R.id.network_name);
        buttonStatusText= (TextView) findViewById(R.id.buttonStatusText);
        status= (TextView) findViewById(R.id.status);
        buttonStatus= (CircleButton) findViewById(R.id.buttonStatus);
         wifi_switch=(SwitchCompat) findViewById(R.id.wifiSwitcher);
        // taConnectivity, the views and sharedPreferences must all be set before authenticate,
        // because authenticate can call refreshView at once and refreshView reads all of them.
        taConnectivity=new TaUtils(getApplicationContext());
        socketServiceIntent= new Intent(context, TaSocketService.class);
        // Started as well as bound, so the service can keep running after the activity unbinds;
        // servicestate lets the Stop choice in onBackPressed stop it.
        startService(socketServiceIntent);
        servicestate=true;
        bindService(socketServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        authenticate();
        buttonStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing once unlocked, until onRequestPermissionsResult replaces this
                // listener after a denial.
                if(isLocked){
                    authenticate();
                }
            }
        });
        // Both Wi-Fi on/off changes and connection changes reach WifiReceiver, which redraws
        // through refreshView.
        intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        taWifiBroadcastReceiver=new WifiReceiver();
        registerReceiver(taWifiBroadcastReceiver, intentFilter);
        ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2101);
        wifi_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                wifi_switch.setChecked(isChecked);
                // Switching only drives the radio; the Wi-Fi broadcast that follows redraws the
                // screen.
                taConnectivity.setWifi(isChecked);
            }
        });
        MobileAds.initialize(this, "ca-app-pub-0000000000000000/0000000000");
        AdView adView = (AdView) findViewById(R.id.adViewHomeScreen);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);
        status.setText("WiSync " + BuildConfig.VERSION_NAME);
    }

    /**
     * Compares the typed text with the PASSWORD_MAIN preference and unlocks only on an exact,
     * case-sensitive match.
     */
    public static class PasswordAuth extends DialogFragment{
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context_this);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View passview=inflater.inflate(R.layout.password_auth, null);
            builder.setView(passview).setTitle("WiSync Password");
            final EditText password= (EditText) passview.findViewById(R.id.EditText_Pwd);
            builder.setPositiveButton("Check", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog closes after either outcome, so after a wrong entry the user taps
                    // UNLOCK to try again.
                    if(password.getText().toString().equals(sharedPreferences.getString("PASSWORD_MAIN",""))){
                        Toast.makeText(context,"Authenticated",Toast.LENGTH_LONG).show();
                        isLocked=false;
                        refreshView();
                    }else
                        Toast.makeText(context,"Not a valid password :( Please try again.",Toast.LENGTH_LONG).show();
                }
            });
            // builder.show() both creates and displays the dialog, and that same dialog is handed
            // back to the fragment.
            return builder.show();
        }
    }

    public class WifiReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshView();
        }
    }

    /**
     * Picks one of four screens: locked, Wi-Fi on with no known access point, Wi-Fi on and
     * connected, or Wi-Fi off. It uses only static state, so listeners, the password dialog and
     * the receiver can call it.
     */
    public static void refreshView(){
        if(isLocked){
            guidelines.setText("WiSync Protection is ON\nTap UNLOCK to identify yourself.");
            network.setText("");
            infoIp.setText("");
            buttonStatus.setColor(context_this.getResources().getColor(R.color.grey));
            buttonStatusText.setText("UNLOCK");
        }else{
            // ENABLING counts as on, so the switch does not flip back while the radio is still
            // starting.
            if(taConnectivity.getWifi()==WifiManager.WIFI_STATE_ENABLED || taConnectivity.getWifi() == WifiManager.WIFI_STATE_ENABLING) {
                wifi_switch.setChecked(true);
                String apname;
                try {
                    apname = taConnectivity.getCurrentAccessPoint();
                    // An access point name that is empty or contains "unknown" is treated as not
                    // connected.
                    if (apname.contains("unknown") || apname.isEmpty()) {
                        guidelines.setText("One more step!\nConnect your phone and your pc to the same Wi-Fi access point.");
                        network.setText("Select Network");
                        infoIp.setText("");
                        buttonStatus.setColor(context_this.getResources().getColor(R.color.grey));
                        buttonStatusText.setText("ALMOST");
                        wifi_switch.setChecked(true);
                    } else {
                        // Skipped after a storage denial, so the denial guideline and grey button
                        // stay in place instead of the ready text and green colour.
                        if (!lockedGuideline) {
                                guidelines.setText("You are ready to go!\nOpen this address in your computer's web browser.");
                                showListening();
                        }
                        network.setText(apname);
                        if(taConnectivity.getDeviceAddress().contains("0.0.0.0"))
                            infoIp.setText("Requesting IP address ..");
                        else
                            infoIp.setText("http://" + taConnectivity.getDeviceAddress() + ":2402");
                                wifi_switch.setChecked(true);
                                // From API 23 the permission is asked once per activity instance;
                                // below that, permissions are granted at install time, so storage
                                // is marked allowed at once.
                                if (!permissionCalled && Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                                    askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_READ_EXTERNAL);
                                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    showListening();
                                    storagePermission = true;
                                }
                            }
                } catch (NullPointerException npe) {
                }
            }else {
                wifi_switch.setChecked(false);
                guidelines.setText("Wi-Fi is disabled. Use the switcher below to turn it ON.");
                network.setText("OFFLINE");
                buttonStatus.setColor(context_this.getResources().getColor(R.color.grey));
                buttonStatusText.setText("Not ready");
                infoIp.setText("");
            }
        }
    }

    /**
     * The receiver and the binding are dropped while paused and restored in onResume; mBound keeps
     * unbindService from being called on a connection that is not bound.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(taWifiBroadcastReceiver);
        if(mBound){
            unbindService(mConnection);
            mBound=false;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds only when the binding is actually gone, so the same connection is not bound
        // twice.
        if(!mBound)
            bindService(socketServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(taWifiBroadcastReceiver, intentFilter);
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Keep finishes and posts a background notification while the started service keeps running;
     * Stop stops the service first when this activity started it, then finishes.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MyActivity.this);
        builder.setTitle("Background mode")
                .setMessage("Keep WiSync Running after exiting?\nYou can turn it off later from notification bar.")
                .setPositiveButton("Keep", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        finish();
                        new TaNotification(getApplicationContext(),"WiSync","WiSync is running in the background.",false);
                    }
                })
                .setNegativeButton("Stop", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        if(servicestate)
                            stopService(socketServiceIntent);
                        finish();
                    }
                });
        builder.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_my, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_about) {
            startActivity(new Intent(context,About.class));
            return true;
        }if (id == R.id.action_settings) {
            // While locked, the settings item shows a toast instead of opening SettingsActivity.
            if(isLocked){
                Toast.makeText(context,"You must identify yourself to access settings.",Toast.LENGTH_LONG).show();
                return true;
            }
            startActivity(new Intent(context,SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static fields outlive the activity, so they are reset here: the next instance starts locked,
     * asks for permission again and does not use this activity as context_this.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isLocked=true;
        context_this=null;
        sharedPreferences=null;
        permissionCalled=false;
        if(mBound){
            unbindService(mConnection);
            mBound=false;
        }
    }
    /**
     * Requests the permission if it is missing. If it is already granted, or below API 23, storage
     * is marked allowed and the button turns green; a service not bound yet gets the permission
     * in onServiceConnected. permissionCalled is set first so refreshView() does not ask again.
     */
    private static void askForPermission(final String permission, Integer requestCode)
    {
        permissionCalled=true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(context, permission) !=  PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context_this, permission)) {
                    // Only the storage request code has a rationale text; any other request code
                    // goes straight to the system dialog.
                    if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL)
                        guidelines.setText(R.string.ask_permission_storage);
                    ActivityCompat.requestPermissions((Activity) context_this, new String[]{permission}, requestCode);
                } else {
                    ActivityCompat.requestPermissions((Activity) context_this, new String[]{permission}, requestCode);
                }
            } else {
                if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL) {
                    if(mBound)
                        taService.setStoragePermission(true);
                    storagePermission=true;
                    showListening();
                    buttonStatusText.setText("CHECKING,,");
                }
            }
        } else {
                if(mBound)
                    taService.setStoragePermission(true);
                storagePermission=true;
                showListening();
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_EXTERNAL: {
                // An empty result array, which the platform delivers when the request is
                // interrupted, counts as denied.
                if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    lockedGuideline=false;
                    showListening();
                    buttonStatusText.setText("CHECKING,,");
                    taService.setStoragePermission(true);
                    storagePermission=true;
                } else  {
                    lockedGuideline=true;
                    if(mBound)
                        taService.setStoragePermission(false);
                    guidelines.setText(R.string.ask_permission_storage_denied);
                    buttonStatus.setColor(context_this.getResources().getColor(R.color.grey));
                    buttonStatusText.setText("ALLOW");
                    // Replaces the UNLOCK listener set in onCreate, so from now on a tap asks for
                    // storage permission again instead of running authenticate.
                    buttonStatus.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            askForPermission(Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST_READ_EXTERNAL);
                        }
                    });
                }
                return;
            }
        }
    }
    /**
     * Reads pref_security_type: "0" (also the default when unset) unlocks at once, "1" uses the
     * password dialog and "2" uses fingerprint; any other value leaves isLocked unchanged.
     */
    public void authenticate(){
        switch (sharedPreferences.getString("pref_security_type","0")){
            case "0":
                isLocked=false;
                refreshView();
                break;
            case "1":
                // An empty stored password counts as no password, so the screen unlocks without
                // showing a dialog.
                if(!sharedPreferences.getString("PASSWORD_MAIN","").equals("")) {
                    DialogFragment PwdAuth = new PasswordAuth();
                    PwdAuth.show(getSupportFragmentManager(), "56");
                }else{
                    isLocked = false;
                    refreshView();
                }
                break;
            case "2":
                // Unlocks when the fingerprint SDK or device support is missing or no finger is
                // registered; if the fingerprint feature is reported as off, isLocked is left as
                // it was.
                Spass spass = new Spass();
                try{
                    spass.initialize(context);
                    boolean isFeatureEnabled_fingerprint = spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
                    if (isFeatureEnabled_fingerprint){
                        // With a registered finger, identification runs in a dialog and the result
                        // arrives in listener.onFinished.
                        SpassFingerprint spassFingerprint = new SpassFingerprint(this);
                        if (!spassFingerprint.hasRegisteredFinger()) {
                            isLocked=false;
                        }else
                            spassFingerprint.startIdentifyWithDialog(this, listener, true);
                    }
                }catch (SsdkUnsupportedException e) {
                    isLocked=false;
                    refreshView();
                } catch (UnsupportedOperationException e) {
                    isLocked=false;
                    refreshView();
                }
                break;
        }
    }

    /**
     * Only recolours the button; each caller sets the text that goes with it.
     */
    static void showListening(){
        buttonStatus.setColor(context_this.getResources().getColor(R.color.green));
    }

    /**
     * Sends storagePermission to the service on every connection, including rebinding after
     * onPause, so the service always has the activity's current value; READY is shown only when
     * storage is allowed.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            TaSocketService.LocalBinder binder = (TaSocketService.LocalBinder) service;
            taService = binder.getService();
            mBound = true;
            taService.setStoragePermission(storagePermission);
            if (mBound && storagePermission ) {
                buttonStatusText.setText("READY");
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service connection is lost unexpectedly; clearing mBound makes
            // onResume bind again.
            mBound = false;
        }
    };
}
