package com.belsanex.racc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
