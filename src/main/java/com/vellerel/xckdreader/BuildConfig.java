package com.vellerel.xckdreader;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
