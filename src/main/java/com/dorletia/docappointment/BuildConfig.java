package com.dorletia.docappointment;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
