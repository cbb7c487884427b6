package com.weltano;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
