package com.teltavel;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
