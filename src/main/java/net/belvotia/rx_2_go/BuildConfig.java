package net.belvotia.rx_2_go;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.belvotia.valleyfalls";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "valleyfalls";
  public static final int VERSION_CODE = 88;
  public static final String VERSION_NAME = "3.0";
}
