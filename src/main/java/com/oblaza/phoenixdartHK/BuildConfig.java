package com.oblaza.phoenixdartHK;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
