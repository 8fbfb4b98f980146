package com.dorratia.librarianbertine;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
