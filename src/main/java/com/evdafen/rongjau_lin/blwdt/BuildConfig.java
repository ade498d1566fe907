package com.evdafen.rongjau_lin.blwdt;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.manitowoc.transducers";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "manitowoc";
    public static final int VERSION_CODE = 305;
    public static final String VERSION_NAME = "3.0.5";
    public static final boolean IS_TD = false;
}
