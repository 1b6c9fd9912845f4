/*
 * Counters read from system properties drive it: registering increments the finger count, and
 * identification calls the listener's four callbacks at once, in order.
 */
package com.samsung.android.sdk.pass;

import android.content.Context;
import android.util.SparseArray;

/**
 * Stand-in for Samsung Pass's fingerprint reader: registeredFingers (-Dspass.fingers) fingers are
 * registered, and an identification ends with nextIdentifyStatus (-Dspass.status; 0 is a match).
 */
public class SpassFingerprint {
    public static int registeredFingers = Integer.getInteger("spass.fingers", 0);
    public static int nextIdentifyStatus = Integer.getInteger("spass.status", 0);

    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public interface RegisterListener {
        void onFinished();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return registeredFingers > 0;
    }

    public SparseArray<String> getRegisteredFingerprintName() {
        SparseArray<String> names = new SparseArray<>();
        for (int finger = 1; finger <= registeredFingers; finger++)
            names.put(finger, "Finger " + finger);
        return names;
    }

    public void registerFinger(Context context, RegisterListener listener) {
        registeredFingers++;
        listener.onFinished();
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        listener.onReady();
        listener.onStarted();
        listener.onFinished(nextIdentifyStatus);
        listener.onCompleted();
    }
}
