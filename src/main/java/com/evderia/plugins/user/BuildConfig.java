package com.evderia.plugins.user;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
