package com.alnevio.ucancool;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
