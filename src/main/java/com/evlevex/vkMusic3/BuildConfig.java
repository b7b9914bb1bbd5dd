package com.evlevex.vkMusic3;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
