package com.telvinia.TelviNia;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
