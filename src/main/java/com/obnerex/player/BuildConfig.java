package com.obnerex.player;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.hhym.framestepplayer";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "latestUniversal";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "0.8.1";
  // Field from product flavor: latest
  public static final String FLAVOR_targetSdk = "latest";
  // Field from product flavor: universal
  public static final String FLAVOR_distribution = "universal";
}
