package com.taldario.ugc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
