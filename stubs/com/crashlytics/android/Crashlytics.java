package com.crashlytics.android;

/** Stand-in for Crashlytics, which no registry serves here: it reports nothing. */
public class Crashlytics {
}
