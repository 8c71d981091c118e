package com.cyvolix.rentanix.snowman2014;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
