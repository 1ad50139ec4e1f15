package com.velnenor.notes;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.velnenor.notes";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "note";
    public static final int VERSION_CODE = 2102282;
    public static final String VERSION_NAME = "1.0.A.5.10";
    public static final String SHA1 = "0999bf3765e231f8055f4eb15cf23295390cbf76";
    @Deprecated public static final String PACKAGE_NAME = "com.velnenor.notes";
}
