package ru.zenrenix.tmtaxicaller;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.zenrenix.tmtaxicaller.id0953";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "armv7";
  public static final int VERSION_CODE = 905;
  public static final String VERSION_NAME = "5.0.0-20161028";
}
