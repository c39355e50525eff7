package com.soldalio.jdsmdj_zz;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
