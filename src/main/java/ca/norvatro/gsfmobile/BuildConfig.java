package ca.norvatro.gsfmobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ca.norvatro.gsfmobile";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.2.14";
    public static final long TIMESTAMP = 1764190780609L;
    public static final int VERSION_CODE = 36;
}
