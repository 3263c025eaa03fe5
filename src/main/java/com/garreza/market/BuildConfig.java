package com.garreza.market;

/** Valores de compilación. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.garreza.launcher";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "directa";
    public static final boolean TIENDA = false;
    public static final int VERSION_CODE = 202;
    public static final String VERSION_NAME = "2.0.2";
}
