package com.galmetia.dejavoice;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
