/*
 * Hosts a settings screen for a password and a fingerprint security option. onCreate puts the
 * application context, the activity, the default SharedPreferences and one editor into static
 * fields, so the nested SettingsFragment and PasswordDialog depend on it having run first.
 * SettingsFragment loads the preference XML and probes fingerprint support through the Spass SDK
 * to set summaries and enabled states. A tap on the password item opens PasswordDialog, which
 * checks the two entries as they are typed and stores PASSWORD_MAIN when "set" is pressed.
 * onDestroy nulls the activity and preferences fields.
 */
package wireless.taha.com.wirelessfile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;

public class SettingsActivity extends AppCompatActivity {


    /**
     * Static so the static nested classes can reach it for toasts and Spass calls; unlike the two
     * fields below it is not cleared in onDestroy.
     */
    public static Context context;
    /**
     * Parent for the fingerprint registration call and the password dialog builder; set to null in
     * onDestroy.
     */
    public static Context contextAct;
    static SharedPreferences current_settings;
    /**
     * The fragment and the dialog share this one editor, and each write through it ends with
     * apply().
     */
    static SharedPreferences.Editor editor;

    private SpassFingerprint.RegisterListener taRegisterListener = new SpassFingerprint.RegisterListener() {
        @Override
        public void onFinished() {
            Log.i("taha>", "RegisterListener onFinish");
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is kept for toasts and the Spass SDK, and the activity itself is
        // kept for the fingerprint registration UI and the dialog builder. They are set before
        // super.onCreate, which re-creates a fragment restored after a rotation.
        context = getApplicationContext();
        contextAct = this;
        // The default preferences file is the one PreferenceFragment binds its preferences to, so
        // a write of "pref_security_type" through the editor changes the list preference's stored
        // value.
        current_settings = PreferenceManager.getDefaultSharedPreferences(context);
        editor = current_settings.edit();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        Toolbar toolbar_settings = (Toolbar) findViewById(R.id.toolbar_settings);
        setSupportActionBar(toolbar_settings);
        toolbar_settings.setNavigationIcon(getResources().getDrawable(R.drawable.ic_action_back));
        // Together with the navigation listener below, the toolbar's back arrow closes this
        // activity instead of navigating up through a parent.
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        toolbar_settings.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(R.id.container, new SettingsFragment()).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        contextAct = null;
        current_settings = null;
    }

    public static class SettingsFragment extends PreferenceFragment {
        /**
         * These are static, so each newly created fragment overwrites the references left by the
         * previous one.
         */
        static Preference fingerprintPref, passwordpref;
        static SpassFingerprint tapassFinger;
        ListPreference security_type;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The keys looked up below must exist in tasettings, or the later setSummary and
            // setEnabled calls throw NullPointerException.
            addPreferencesFromResource(R.xml.tasettings);

            fingerprintPref = findPreference("pref_security_fingerprint");
            passwordpref = findPreference("pref_security_password");
            security_type = (ListPreference) findPreference("pref_security_type");
            // Password preference summary
            passwordpref.setSummary(current_settings.getString("PASSWORD_MAIN", "").equals("") ? "Set new password" : "Update password");
            // Fingerprint preference setup
            Spass mSPass = new Spass();
            // An empty or missing PASSWORD_MAIN gives the summary "Set new password", and any
            // stored value gives "Update password".
            try {
                // Throws SsdkUnsupportedException where the SDK cannot run; the catch below then
                // disables the fingerprint item and guards the security type list.
                mSPass.initialize(context);
                boolean isFing = mSPass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);
                // With the SDK present but the feature off, the item is only disabled; the
                // security type list gets no listener in this branch.
                if (!isFing) {
                    fingerprintPref.setEnabled(false);
                    fingerprintPref.setSummary("Not supported");
                } else {
                    // Kept in a static field so the click listener below can reach it after
                    // onCreate returns.
                    tapassFinger = new SpassFingerprint(context);
                    if (!tapassFinger.hasRegisteredFinger()) {
                        fingerprintPref.setSummary("No fingerprint found on this device, Tap to register one");
                        fingerprintPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // Registration is started with the activity, not the application
                                // context. The summary set above is not refreshed when it
                                // finishes.
                                tapassFinger.registerFinger(contextAct, new SpassFingerprint.RegisterListener() {
                                    @Override
                                    public void onFinished() {
                                        Log.i("taha>", "RegisterListener onFinish");
                                    }
                                });
                                return true;
                            }
                        });
                    } else
                        try {
                            // The count is the size of the returned name list, so two enrolled
                            // fingers give "2 registered fingerprint(s) on this device." If either
                            // exception is thrown, the summary from the XML stays.
                            fingerprintPref.setSummary(tapassFinger.getRegisteredFingerprintName().size() + " registered fingerprint(s) on this device.");
                        } catch (UnsupportedOperationException | IllegalStateException thisE) {
                            Toast.makeText(context, " Fingerprint Service is not supported in the device ", Toast.LENGTH_LONG).show();
                        }
                }
            } catch (SsdkUnsupportedException e) {
                fingerprintPref.setEnabled(false);
                // Picking "2" writes "0" into pref_security_type and returns false, so the list's
                // own change is discarded. For example, stored "1", then picking "2" leaves "0"
                // stored.
                security_type.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        if (newValue.toString().equals("2")) {
                            editor.putString("pref_security_type", "0").apply();
                            Toast.makeText(context, "Fingeprint authentication is not supported on your device", Toast.LENGTH_LONG).show();
                            return false;
                        }
                        return true;
                    }
                });
                Toast.makeText(context, "Fingerprint authentication is not supported.", Toast.LENGTH_LONG).show();
            }
            // The dialog is shown with the tag "55" in the fragment's manager.
            passwordpref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    DialogFragment Dialog_pass = new PasswordDialog();
                    Dialog_pass.show(getFragmentManager(), "55");
                    return true;
                }
            });
        }


    }

    /**
     * Reads and writes the stored password through the activity's static current_settings and
     * editor.
     */
    public static class PasswordDialog extends DialogFragment {
        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Built on the activity stored by SettingsActivity.onCreate rather than on
            // getActivity().
            AlertDialog.Builder builder = new AlertDialog.Builder(contextAct);
            View view = getActivity().getLayoutInflater().inflate(R.layout.preference_dialog_password, null);
            builder.setView(view)
                    .setTitle("WiSync Password");

            final EditText password1 = (EditText) view.findViewById(R.id.EditText_Pwd1);
            final EditText password2 = (EditText) view.findViewById(R.id.EditText_Pwd2);
            final TextView error = (TextView) view.findViewById(R.id.TextView_PwdProblem);
            // The stored password is filled in before the watcher is attached, so the watcher does
            // not run for it. The confirm field stays enabled, and the error text keeps its layout
            // default until the first edit.
            password1.setText(current_settings.getString("PASSWORD_MAIN", ""));
            password1.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String pass1 = password1.getText().toString();
                    // The bounds are inclusive. "abcd" (4 characters) disables the confirm field,
                    // and "abcde" (5) enables it.
                    if (!(pass1.length() <= 32 && pass1.length() >= 5)) {
                        error.setText("Password must contain 5 to 32 characters.");
                        password2.setEnabled(false);
                    } else {
                        error.setText("Please confirm your password correctly.");
                        password2.setEnabled(true);
                    }
                }
            });

            password2.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // This checks only equality, not length. The watcher runs on edits to the
                    // confirm field, not on later edits to the first field.
                    if (password1.getText().toString().equals(password2.getText().toString())) {
                        error.setText("Valid password!");
                    } else {
                        error.setText("Confirm your password");
                    }
                }
            });

            builder.setPositiveButton("set", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String str = password1.getText().toString();

                    // Both rules are checked again because the button works whatever the messages
                    // say. "secret1" twice is saved, and "abc" twice is refused. Either way the
                    // AlertDialog closes after this handler runs.
                    if (str.equals(password2.getText().toString()) && str.length() >= 5 && str.length() <= 32) {
                        // The password summary in SettingsFragment was set once in its onCreate,
                        // so it does not change here.
                        editor.putString("PASSWORD_MAIN", str).apply();
                        Toast.makeText(context, "Password saved!", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(context, "Not a valid password :( Please try again.", Toast.LENGTH_LONG).show();
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            return builder.show();
        }
    }


}
