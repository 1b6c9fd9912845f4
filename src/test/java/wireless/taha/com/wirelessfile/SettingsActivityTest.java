/*
 * Opens SettingsActivity under Robolectric and works its fragment's preferences directly. It
 * covers the security type list and the listener that refuses fingerprint when the fingerprint SDK
 * is unsupported, and the fingerprint preference's registration and count. It also covers the
 * password dialog's checks, saving and summary. The fragment publishes fingerprintPref and
 * passwordpref as static fields, so tests read them after open and always get the newest
 * fragment's. close restores the SDK's static switches so a test that turns support on or
 * registers a finger does not affect the next.
 */
package wireless.taha.com.wirelessfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings: security type and its fingerprint veto, password summary and dialog, fingerprint preference. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * The default shared preferences, the same store the settings screen writes to.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ActivityController<SettingsActivity> activity;

    @After
    public void close() {
        activity.destroy();
        Spass.sdkSupported = false;
        SpassFingerprint.registeredFingers = 0;
    }

    private SettingsActivity.SettingsFragment open() {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Idle lets the fragment transaction and any posted toasts run before the fragment is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment is hosted in R.id.container.
        return (SettingsActivity.SettingsFragment) activity.get().getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void securityTypeRefusesFingerprintWhenTheSdkIsUnsupported() {
        SettingsActivity.SettingsFragment settings = open();
        ListPreference type = settings.security_type;
        assertEquals(3, type.getEntries().length);
        // The fourth preference, at index 3, opens the Report screen.
        Preference report = settings.getPreferenceScreen().getPreference(3);
        assertEquals(Report.class.getName(), report.getIntent().getComponent().getClassName());
        assertFalse(SettingsActivity.SettingsFragment.fingerprintPref.isEnabled());
        assertEquals("Fingerprint authentication is not supported.", ShadowToast.getTextOfLatestToast());

        // The listener is called directly, so its return value alone decides: false refuses
        // fingerprint and the stored type stays "0", while true accepts a password lock.
        Preference.OnPreferenceChangeListener veto = type.getOnPreferenceChangeListener();
        assertFalse(veto.onPreferenceChange(type, "2"));
        assertEquals("0", preferences.getString("pref_security_type", ""));
        assertTrue(veto.onPreferenceChange(type, "1"));
    }

    @Test
    public void fingerprintPreferenceRegistersAFingerAndCountsThem() {
        Spass.sdkSupported = true;
        // With the SDK supported no veto listener is installed at all.
        assertNull(open().security_type.getOnPreferenceChangeListener());
        Preference fingerprint = SettingsActivity.SettingsFragment.fingerprintPref;
        assertEquals("No fingerprint found on this device, Tap to register one", fingerprint.getSummary());
        // The click registers one finger through the SDK; reopening the screen shows the new
        // count.
        fingerprint.getOnPreferenceClickListener().onPreferenceClick(fingerprint);
        activity.destroy();

        open();
        assertEquals("1 registered fingerprint(s) on this device.", SettingsActivity.SettingsFragment.fingerprintPref.getSummary());
    }

    private AlertDialog passwordDialog() {
        Preference password = SettingsActivity.SettingsFragment.passwordpref;
        // The click opens the dialog; idle lets it show before it is fetched as the latest alert
        // dialog.
        password.getOnPreferenceClickListener().onPreferenceClick(password);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills both fields and submits with the positive button.
     */
    private void set(AlertDialog dialog, String first, String second) {
        ((EditText) dialog.findViewById(R.id.EditText_Pwd1)).setText(first);
        ((EditText) dialog.findViewById(R.id.EditText_Pwd2)).setText(second);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void passwordDialogChecksLengthAndConfirmation() {
        open();
        assertEquals("Set new password", SettingsActivity.SettingsFragment.passwordpref.getSummary());
        AlertDialog dialog = passwordDialog();
        EditText first = (EditText) dialog.findViewById(R.id.EditText_Pwd1);
        EditText second = (EditText) dialog.findViewById(R.id.EditText_Pwd2);
        TextView error = (TextView) dialog.findViewById(R.id.TextView_PwdProblem);
        // Four characters are too short and keep the confirmation field disabled.
        first.setText("abcd");
        assertEquals("Password must contain 5 to 32 characters.", error.getText().toString());
        assertFalse(second.isEnabled());
        // 33 characters, 26 letters plus 7 digits, are one too many.
        first.setText("abcdefghijklmnopqrstuvwxyz1234567");
        assertFalse(second.isEnabled());
        // Five characters is the lower bound: the confirmation field opens and asks for a match.
        first.setText("abcde");
        assertEquals("Please confirm your password correctly.", error.getText().toString());
        assertTrue(second.isEnabled());
        second.setText("abcdx");
        assertEquals("Confirm your password", error.getText().toString());
        second.setText("abcde");
        assertEquals("Valid password!", error.getText().toString());

        set(passwordDialog(), "abcde", "abcdx");
        // Submitting a mismatch is refused with a toast.
        assertEquals("Not a valid password :( Please try again.", ShadowToast.getTextOfLatestToast());
        set(passwordDialog(), "abcd", "abcd");
        // Submitting a pair that is too short stores nothing.
        assertEquals("", preferences.getString("PASSWORD_MAIN", ""));

        set(passwordDialog(), "abcdefghijklmnopqrstuvwxyz123456", "abcdefghijklmnopqrstuvwxyz123456");
        // A pair of 32 characters, 26 letters plus 6 digits, is the upper bound and is saved.
        assertEquals("Password saved!", ShadowToast.getTextOfLatestToast());
        assertEquals("abcdefghijklmnopqrstuvwxyz123456", preferences.getString("PASSWORD_MAIN", ""));
        // Turning the phone re-creates the screen and its fragment.
        activity.recreate();
        // passwordpref is read again after recreate, so it is the new fragment's preference, whose
        // summary now reflects the stored password.
        assertEquals("Update password", SettingsActivity.SettingsFragment.passwordpref.getSummary());
    }
}
