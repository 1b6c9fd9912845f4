package com.samsung.android.sdk;

/** Stand-in for the Samsung SDK's refusal on a device that does not support it. */
public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
