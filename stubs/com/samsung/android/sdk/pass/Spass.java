package com.samsung.android.sdk.pass;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

/**
 * Stand-in for the Samsung Pass SDK, which no registry serves: a fingerprint device whose state a
 * run sets. sdkSupported (-Dspass.supported=true) says whether the SDK runs on this device.
 */
public class Spass {
    public static final int DEVICE_FINGERPRINT = 0;
    public static boolean sdkSupported = Boolean.getBoolean("spass.supported");

    public void initialize(Context context) throws SsdkUnsupportedException {
        if (!sdkSupported)
            throw new SsdkUnsupportedException("This device does not support the Samsung Pass SDK.");
    }

    public boolean isFeatureEnabled(int type) {
        return type == DEVICE_FINGERPRINT;
    }
}
