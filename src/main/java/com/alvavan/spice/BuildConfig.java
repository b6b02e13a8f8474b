package com.alvavan.spice;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
