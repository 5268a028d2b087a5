package com.fenvivan.ott_play;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.fenvivan.ott_play";
}
