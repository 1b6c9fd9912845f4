package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

/** Stand-in for Fabric, which no registry serves here: it starts no kit and reports nothing. */
public class Fabric {
    public static void with(Context context, Crashlytics... kits) {
    }
}
